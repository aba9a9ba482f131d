/*
 * Oracle variant of Heartbeat. For object, process, event-stat, SQL-stat (10.0 and later) and
 * bind-variable (10.2 and later) tables it replaces the IN_CLAUSE placeholder with an id list from
 * the base class before running the query; other tables use the base query path. While running it
 * keeps reusing one pooled connection and registers itself as the pool callback, which sets module
 * and action to DBO. In cluster mode some known errors skip a snapshot instead of failing it.
 */
package com.lanronia.sqlfocus.datacollection.heartbeat;

import com.lanronia.dbconnection.ServerVersion;
import com.lanronia.dboptimizer.core.connection.IConnectionPool;
import com.lanronia.dboptimizer.core.connection.IConnectionPoolCallback;
import com.lanronia.sqlfocus.core.configuration.ICollectSQL;
import com.lanronia.sqlfocus.core.configuration.ServerMode;
import com.lanronia.sqlfocus.core.statistic.IStatisticProvider;
import com.lanronia.sqlfocus.core.statistic.TableType;
import com.lanronia.sqlfocus.datacollection.collector.ConsumerDataManager;
import com.lanronia.sqlfocus.datacollection.collector.IdManager;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class OracleHeartbeat extends Heartbeat implements
		IConnectionPoolCallback {
	private static final String DBO = "DBO";//$NON-NLS-1$
	
	public OracleHeartbeat(IStatisticProvider statisticProvider,
			ISnapshotListener snapshotListener, IConnectionPool connectionPool,
			ConsumerDataManager consumerDataManager, ICollectSQL collectSQL,
			ServerMode serverMode) {
		super(statisticProvider, snapshotListener, connectionPool,
				consumerDataManager, collectSQL, serverMode);
	}

	@Override
	protected ResultSet executeQuery(String statementStr)
			throws SQLException {
		String inClause = null;

		TableType tableType = collectSQL.getMainTable().getType();
		
		if(tableType == TableType.OBJECT){
			// Object ids are listed as numbers.
			inClause = getInClause(tableType, IdManager.ValueType.NUMBER);
			
		} else if(tableType == TableType.PROCESS || 
				tableType == TableType.EVENT_STAT || 
				(tableType == TableType.SQL_STAT && configuration.getMinimumVersion().compareTo(ServerVersion.V10_0) >= 0)){
			
			// In cluster mode process, event-stat and SQL-stat ids are requested as pairs;
			// otherwise they are requested as text.
			inClause = getInClause(tableType, this.serverMode==ServerMode.CLUSTER ? IdManager.ValueType.PAIR : IdManager.ValueType.TEXT);
		} else if ((tableType == TableType.BIND_VAR) && configuration.getMinimumVersion().compareTo(ServerVersion.V10_2) >= 0){
			
			inClause = getInClause(tableType,IdManager.ValueType.BIND_VAR);
			
		} else {
			return super.executeQuery(statementStr);
		}
		
		// An empty id list means there is nothing to query, so null is returned; null is also
		// returned when no statement is available.
		if (inClause.length()>0){
			statementStr = statementStr.replace(IN_CLAUSE, inClause);
			if (getStatement()!=null)
				return getStatement().executeQuery(statementStr);
		}
		
		return null;
	}
	
	/**
	 * @see Heartbeat#getConnection()
	 */
	@Override
	protected Connection getConnection(){
		// Returns null once the heartbeat has stopped. Otherwise it keeps the cached connection
		// and checks out a new one only when none exists or it is closed. Passing this as the
		// callback ties the DBO module setup to the checkout.
		if (isRunning()){
			//Checks out connection from the connection pool
			try{
				if (connection == null || connection.isClosed()){
					connection = connectionPool.checkoutConnection(this); 
				}
			} catch (SQLException sqle){
				// If isClosed itself fails, the connection's state is unknown, so the error is
				// logged and a fresh connection is checked out anyway.
				LOG.error(sqle.getMessage(),sqle);
				//checkout a new one
				connection = connectionPool.checkoutConnection(this);
			}
			return connection;
		}
		return null;
	}

	/**
	 * @see Heartbeat#snapshotException
	 */
	@Override
	protected void snapshotException(Exception exception) {
		boolean failSnapshot = true;

		if(this.serverMode == ServerMode.CLUSTER){
			String message = exception.getMessage();
			// A null message is treated as empty so the contains checks below cannot throw;
			// upper-casing makes the matches case-insensitive.
			String msg = message == null ? "" : message.toUpperCase();
			// This error skips the snapshot without logging, while the two below also log a
			// warning.
			if (msg.contains("KOLASLGETLENGTH-1")){//$NON-NLS-1$
				
				// skip the current snapshot quietly
				
				failSnapshot = false;
				
			} else if(msg.contains("RWORUPO:BAD_FLAG") || msg.contains("ORA-12805")) {//$NON-NLS-1$ $NON-NLS-2$
				
				// log a warning and skip the current snapshot
				
				LOG.warn(Messages.Heartbeat_2, exception);
				failSnapshot = false;
			}
		}
		// Outside cluster mode, and for any unmatched message, the exception goes to the base
		// handling.
		if(failSnapshot)
			super.snapshotException(exception);
	}

	/**
	 * @see IConnectionPoolCallback#callback(Connection)
	 * Sets the DBO client identifiers. 
	 */
	public void callback(Connection connection)throws SQLException {

		// The catch also covers failures from prepareCall, so a failure to set the module name
		// never propagates out of this method.
		try (CallableStatement callStatement = connection.prepareCall("{ call sys.dbms_application_info.set_module(?, ?) }")) {
			callStatement.setString(1, DBO);
			callStatement.setString(2, DBO);
			callStatement.execute();
		} catch (SQLException e){
			// failing to set the module name is ignored
		}
	}

}
