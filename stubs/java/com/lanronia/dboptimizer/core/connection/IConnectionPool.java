// Stand-in for the host program's API: a pool of JDBC connections to one datasource.
package com.lanronia.dboptimizer.core.connection;

import java.sql.Connection;

public interface IConnectionPool {

	/** A connection, or null when none can be had. */
	Connection checkoutConnection();

	/** As checkoutConnection(), and the callback is given each connection it has not yet seen. */
	Connection checkoutConnection(IConnectionPoolCallback callback);

	/** Null-safe. */
	void checkinConnection(Connection connection);

	void closeAllConnections();
}
