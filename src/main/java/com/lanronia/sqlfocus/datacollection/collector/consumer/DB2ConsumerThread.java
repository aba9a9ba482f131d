package com.lanronia.sqlfocus.datacollection.collector.consumer;

import com.lanronia.sqlfocus.core.configuration.ICollectSQL;
import com.lanronia.sqlfocus.core.configuration.IConfiguration;
import com.lanronia.sqlfocus.core.datacollection.util.DB2WaitClasses;
import com.lanronia.sqlfocus.core.datastorage.IDataReceiver;
import com.lanronia.sqlfocus.core.statistic.StatisticEnum;
import com.lanronia.sqlfocus.datacollection.collector.ConsumerDataManager;
import com.lanronia.sqlfocus.datacollection.collector.ResultRow;
import com.idera.sql.model.ifaces.IStatementContainer;

import java.util.Collection;

/**
 * This class represents the consumer thread for DB2.
 * 
 */
public class DB2ConsumerThread extends AbstractConsumerThread {

	/**
	 * Constructor, used from the consumer thread factory.
	 * 
	 * @param sessionId
	 *            The session id.
	 * @param configuration
	 *            The configuration.
	 * @param receivers
	 *            The data receivers.
	 * @param consumerDataManager
	 *            The consumer data manager.
	 * @param collectSQL
	 *            The statistic collector callback.
	 * @param callback
	 *            The consumer thread callback.
	 */
	protected DB2ConsumerThread(String sessionId, IConfiguration configuration,
			Collection<IDataReceiver> receivers, ConsumerDataManager consumerDataManager, ICollectSQL collectSQL,
			IConsumerThreadCallback callback) {
		super(sessionId, configuration, receivers, consumerDataManager, collectSQL, callback);
	}

	@Override
	protected IStatementContainer filterStatements(IStatementContainer[] statements) {
		// Only a single parsed statement is accepted; zero or several statements give null.
		return statements.length == 1 ? statements[0] : null;
	}

	/**
	 * Only rows with a wait event are changed; rows without one pass through untouched.
	 */
	@Override
	protected void process(ResultRow resultRow) {

		// Translate the wait event to a human readable name and look up its wait class.
		if (resultRow.get(StatisticEnum.WAIT_EVENT) != null) {

			// The translated name is stored back as the wait event, and the wait class is looked
			// up by that translated name, not the raw value.
			String newId = DB2WaitClasses.translate((String) resultRow.get(StatisticEnum.WAIT_EVENT));
			resultRow.put(StatisticEnum.WAIT_EVENT, newId);
			resultRow.put(StatisticEnum.WAIT_CLASS, DB2WaitClasses.lookupEventClass(newId));
		}
	}
}
