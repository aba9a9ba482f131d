/*
 * Picks the IHeartbeat implementation for a collection from the statistic provider's server type
 * and the configuration's main table type. For SQL Server and Sybase it also checks the provider's
 * minimum server version. Every branch passes the same six arguments through unchanged. Any
 * combination that selects no specific class, including other server types, falls back to a plain
 * Heartbeat, so the method never returns null.
 */
package com.lanronia.sqlfocus.datacollection.heartbeat;

import com.lanronia.dbconnection.EnumServerType;
import com.lanronia.dbconnection.ServerVersion;
import com.lanronia.dboptimizer.core.connection.IConnectionPool;
import com.lanronia.sqlfocus.core.configuration.ICollectSQL;
import com.lanronia.sqlfocus.core.configuration.ServerMode;
import com.lanronia.sqlfocus.core.statistic.IStatisticProvider;
import com.lanronia.sqlfocus.core.statistic.TableType;
import com.lanronia.sqlfocus.datacollection.collector.ConsumerDataManager;
import com.lanronia.sqlfocus.datacollection.heartbeat.text.OracleProcedureTextHeartbeat;
import com.lanronia.sqlfocus.datacollection.heartbeat.text.OracleSQLTextHeartbeat;
import com.lanronia.sqlfocus.datacollection.heartbeat.text.SQLServerTextHeartbeat;
import com.lanronia.sqlfocus.datacollection.heartbeat.text.SybaseProcedureTextHeartbeat;
import com.lanronia.sqlfocus.datacollection.heartbeat.text.SybaseSQLTextHeartbeat;

public final class HeartbeatFactory {

	private HeartbeatFactory() {}
	
	public static IHeartbeat getHeartbeat(IStatisticProvider statisticProvider, ISnapshotListener snapshotListener, 
			IConnectionPool connectionPool, ConsumerDataManager consumerDataManager, 
			ICollectSQL collectSQL, ServerMode serverMode) {
		Heartbeat result = null;
		EnumServerType serverType = statisticProvider.getServerType();
		TableType tableType = collectSQL.getMainTable().getType();
		// On Oracle only SQL and procedure text tables get dedicated text heartbeats; every other
		// table type uses OracleHeartbeat whatever the version.
		if (serverType.equals(EnumServerType.ORACLE)){
			switch(tableType){
			case SQL_TEXT:
				result = new OracleSQLTextHeartbeat(statisticProvider, 
						snapshotListener,connectionPool,consumerDataManager,
						collectSQL,serverMode);
				break;	
			case PROC_TEXT:
				result = new OracleProcedureTextHeartbeat(statisticProvider, 
						snapshotListener,connectionPool,consumerDataManager,
						collectSQL,serverMode);
				break;
			default:
				result = new OracleHeartbeat(statisticProvider, 
						snapshotListener,connectionPool,consumerDataManager,
						collectSQL,serverMode);
				break;
			}
		} else if (serverType.equals(EnumServerType.SQLSERVER)){
			switch (tableType) {
				case SESSION:
					// SESSION tables below 9.0 are read through the text heartbeat; from 9.0 on
					// nothing is chosen here and the plain Heartbeat default applies.
					if(statisticProvider.getMinimumVersion().compareTo(ServerVersion.V9_0)<0)
						result = new SQLServerTextHeartbeat(statisticProvider,
								snapshotListener,connectionPool,consumerDataManager,
								collectSQL,serverMode);
					break;
				case SQL_TEXT:
				case PROC_TEXT:
					result = new SQLServerTextHeartbeat(statisticProvider, 
							snapshotListener,connectionPool,consumerDataManager,
							collectSQL,serverMode);
					break;
				default:
					// Remaining table types get SQLServer2005Heartbeat only from 9.0 on; older
					// servers are left null and end up with the plain Heartbeat.
					if(statisticProvider.getMinimumVersion().compareTo(ServerVersion.V9_0)>=0)
						result = new SQLServer2005Heartbeat(statisticProvider,
								snapshotListener,connectionPool,consumerDataManager,
								collectSQL,serverMode);
			}
		} else if (serverType.equals(EnumServerType.SYBASE)){
			switch (tableType){
				case SESSION:
					// SESSION tables below 15.02 use the SQL text heartbeat; at or above 15.02,
					// and for table types with no case here, the plain Heartbeat default applies.
					if(statisticProvider.getMinimumVersion().compareTo(ServerVersion.V15_02)<0)
						result = new SybaseSQLTextHeartbeat(statisticProvider,
								snapshotListener,connectionPool,consumerDataManager,
								collectSQL,serverMode);
					break;	
				case SQL_TEXT:
					result = new SybaseSQLTextHeartbeat(statisticProvider,
							snapshotListener, connectionPool, consumerDataManager,
							collectSQL,serverMode); 
					break;
				case PROC_TEXT:
					result = new SybaseProcedureTextHeartbeat(statisticProvider,
							snapshotListener,connectionPool,consumerDataManager,
							collectSQL,serverMode);
					break;
			}
				
		}
		// Reached with null for unmatched server types and for every version or table-type case
		// above that assigns nothing.
		if(result==null){
			// take the current heart beat as default
			result = new Heartbeat(statisticProvider, snapshotListener,
					connectionPool, consumerDataManager, collectSQL, serverMode);
		}
		return result;
	}
}
