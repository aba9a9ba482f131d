package com.lanronia.sqlfocus.datacollection.collector.consumer;

import com.lanronia.dbconnection.EnumServerType;
import com.lanronia.dbconnection.ServerVersion;
import com.lanronia.sqlfocus.core.configuration.ICollectSQL;
import com.lanronia.sqlfocus.core.configuration.IConfiguration;
import com.lanronia.sqlfocus.core.datastorage.IDataReceiver;
import com.lanronia.sqlfocus.datacollection.collector.ConsumerDataManager;

import java.util.Collection;

/**
 * This class represents the factory for the consumer threads.
 * 
 */
public final class ConsumerThreadFactory {

	/**
	 * Private so the factory is used only through its static method and never instantiated.
	 */
	private ConsumerThreadFactory() {
	}

	/**
	 * Creates the consumer thread for the configured server type and minimum version.
	 * @param sessionId
	 * @param configuration
	 * @param receivers
	 * @param consumerDataManager
	 * @param collectSQL
	 * @param callback
	 * @return The consumer thread, or null for an unsupported server type.
	 */
	public static AbstractConsumerThread getConsumerThread(String sessionId, IConfiguration configuration,
			Collection<IDataReceiver> receivers, ConsumerDataManager consumerDataManager, ICollectSQL collectSQL,
			IConsumerThreadCallback callback) {
		// The server type is read again for each branch, so an unmatched type falls through every
		// check to the null return.
		if (configuration.getServerType().equals(EnumServerType.DB2)) {
			return new DB2ConsumerThread(sessionId, configuration, receivers, consumerDataManager, collectSQL, callback);
		} else if (configuration.getServerType().equals(EnumServerType.ORACLE)) {
			return new OracleConsumerThread(sessionId, configuration, receivers, consumerDataManager, collectSQL,
					callback);
		} else if (configuration.getServerType().equals(EnumServerType.SQLSERVER)) {
			// Any minimum version below 9.0 gets the 2000 thread; 9.0 and above, including later
			// releases, get the 2005 thread.
			if (configuration.getMinimumVersion().compareTo(ServerVersion.V9_0) < 0) {
				return new SQLServer2000ConsumerThread(sessionId, configuration, receivers, consumerDataManager,
						collectSQL, callback);
			} else {
				return new SQLServer2005ConsumerThread(sessionId, configuration, receivers, consumerDataManager,
						collectSQL, callback);
			}
		} else if (configuration.getServerType().equals(EnumServerType.SYBASE)) {
			return new SybaseConsumerThread(sessionId, configuration, receivers, consumerDataManager, collectSQL,
					callback);
		}
		// Callers must handle null, since a server type with no consumer thread yields no object
		// rather than an exception.
		return null;
	}
}
