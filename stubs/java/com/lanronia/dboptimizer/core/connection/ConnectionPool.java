// Stand-in for the host program's API: a plain JDBC connection pool (DriverManager) for the datasource
// registered under a unique identifier.
package com.lanronia.dboptimizer.core.connection;

import com.lanronia.common.datasource.core.support.ETDatasource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConnectionPool implements IConnectionPool {

	private static final Log LOG = LogFactory.getLog(ConnectionPool.class);

	private final ETDatasource datasource;
	private final LinkedList<Connection> idle = new LinkedList<Connection>();
	private final List<Connection> all = new ArrayList<Connection>();
	/** Connections already given to a callback. */
	private final Set<Connection> called = Collections.newSetFromMap(new IdentityHashMap<Connection, Boolean>());
	private boolean closed;

	/** Opens one connection at once; throws when the identifier is unknown or the target unreachable. */
	public ConnectionPool(String uniqueIdentifier) throws SQLException {
		datasource = ETDatasource.lookup(uniqueIdentifier);
		if (datasource == null) {
			throw new SQLException("Unknown datasource: " + uniqueIdentifier);
		}
		Connection connection = open();
		all.add(connection);
		idle.add(connection);
	}

	private Connection open() throws SQLException {
		return DriverManager.getConnection(datasource.getJdbcUrl());
	}

	@Override
	public Connection checkoutConnection() {
		return checkoutConnection(null);
	}

	@Override
	public synchronized Connection checkoutConnection(IConnectionPoolCallback callback) {
		if (closed) {
			return null;
		}
		try {
			Connection connection = null;
			while (connection == null && !idle.isEmpty()) {
				connection = idle.removeFirst();
				if (connection.isClosed()) {
					all.remove(connection);
					called.remove(connection);
					connection = null;
				}
			}
			if (connection == null) {
				connection = open();
				all.add(connection);
			}
			if (callback != null && called.add(connection)) {
				try {
					callback.callback(connection);
				} catch (SQLException e) {
					LOG.warn(e.getMessage(), e);
				}
			}
			return connection;
		} catch (SQLException e) {
			LOG.error(e.getMessage(), e);
			return null;
		}
	}

	@Override
	public synchronized void checkinConnection(Connection connection) {
		if (connection == null || !all.contains(connection)) {
			return;
		}
		try {
			if (closed || connection.isClosed()) {
				connection.close();
				all.remove(connection);
				called.remove(connection);
			} else if (!idle.contains(connection)) {
				idle.add(connection);
			}
		} catch (SQLException e) {
			LOG.warn(e.getMessage(), e);
		}
	}

	@Override
	public synchronized void closeAllConnections() {
		closed = true;
		for (Connection connection : all) {
			try {
				connection.close();
			} catch (SQLException e) {
				LOG.warn(e.getMessage(), e);
			}
		}
		all.clear();
		idle.clear();
		called.clear();
	}
}
