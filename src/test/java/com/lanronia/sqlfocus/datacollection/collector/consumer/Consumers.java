/*
 * Builds consumer threads the way the collector does, for tests that feed rows by hand. consumer
 * registers a fresh session id with the core plugin, looks up the configuration for the server
 * type and version, and returns the factory's thread for the first collect SQL whose main table
 * matches. row fills a ResultRow and runs parse and then preprocess on it. Passing one shared
 * one-element array to several consumer calls gives them a single ConsumerDataManager, so ids and
 * rows queued by one consumer are seen by another.
 */
package com.lanronia.sqlfocus.datacollection.collector.consumer;

import com.lanronia.common.datasource.core.support.ETDatasource;
import com.lanronia.dbconnection.EnumServerType;
import com.lanronia.dbconnection.ServerVersion;
import com.lanronia.sqlfocus.core.SQLFocusCorePlugin;
import com.lanronia.sqlfocus.core.configuration.ICollectSQL;
import com.lanronia.sqlfocus.core.configuration.IConfiguration;
import com.lanronia.sqlfocus.core.configuration.ServerMode;
import com.lanronia.sqlfocus.core.datastorage.IDataReceiver;
import com.lanronia.sqlfocus.core.statistic.StatisticEnum;
import com.lanronia.sqlfocus.core.statistic.TableType;
import com.lanronia.sqlfocus.datacollection.TestHost;
import com.lanronia.sqlfocus.datacollection.collector.ConsumerDataManager;
import com.lanronia.sqlfocus.datacollection.collector.ResultRow;
import com.lanronia.sqlfocus.datacollection.configuration.ConfigurationFactory;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Consumer threads as the collector makes them, and rows put through their parse and preprocess as
 * the collection run does.
 */
final class Consumers {

	/**
	 * Shared counter, so every consumer call registers a session id no earlier call in the same
	 * JVM used.
	 */
	private static final AtomicInteger IDS = new AtomicInteger(880000);

	private Consumers() {
	}

	/** A consumer of a new session's collect SQL whose first table is mainTable; data[0] is shared if set. */
	static AbstractConsumerThread consumer(String dbms, String version, TableType mainTable, ConsumerDataManager[] data)
			throws Exception {
		// The bundle is brought up before the plugin and the configuration factory are reached.
		TestHost.bundle();
		EnumServerType type = EnumServerType.get(dbms);
		ServerVersion v = new ServerVersion(version);
		String id = String.valueOf(IDS.incrementAndGet());
		SQLFocusCorePlugin.getDefault().registerSession(id, v, ServerMode.NORMAL);
		IConfiguration configuration = ConfigurationFactory.singleton().getConfiguration(type, v);
		if (data[0] == null) {
			// A shared manager is created only by the first caller and stays bound to that
			// caller's session id; later consumers that share it reuse it under their own ids.
			data[0] = new ConsumerDataManager(id, configuration, new ETDatasource("sb" + id, type, v, "jdbc:h2:mem:sb"), true);
		}
		for (ICollectSQL collectSQL : configuration.getCollectSQLs()) {
			if (collectSQL.getMainTable().getType() == mainTable) {
				return ConsumerThreadFactory.getConsumerThread(id, configuration, Collections.<IDataReceiver>emptyList(),
						data[0], collectSQL, c -> { });
			}
		}
		// Fails the test when the configuration has no collect SQL for mainTable.
		throw new AssertionError(mainTable);
	}

	static AbstractConsumerThread consumer(String dbms, String version, TableType mainTable) throws Exception {
		return consumer(dbms, version, mainTable, new ConsumerDataManager[1]);
	}

	/** A row of the consumer's tables holding the values (statistic, value, ...), parsed and preprocessed. */
	static ResultRow row(AbstractConsumerThread c, Object... values) {
		ResultRow row = new ResultRow(c.collectSQL.getTables());
		// Values alternate statistic and value; an odd count makes values[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < values.length; i += 2) {
			row.put((StatisticEnum) values[i], values[i + 1]);
		}
		// parse runs before preprocess, in the same order the collection run uses.
		c.parse(row);
		c.preprocess(row);
		return row;
	}
}
