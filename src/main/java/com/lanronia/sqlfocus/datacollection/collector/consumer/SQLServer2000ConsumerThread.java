/*
 * Fills in placeholder values for rows from SQL Server 2000 sessions so that later steps always
 * find an SQL ID, SQL text and hash. Session rows get a procedure hash, a resolved procedure name,
 * an execution ID made unique per start time and cleared request counters; rows with null SQL text
 * get a generated text whose hash also serves as the SQL ID. The SQL ID is registered with the ID
 * manager only after these placeholders are set.
 */
package com.lanronia.sqlfocus.datacollection.collector.consumer;

import com.lanronia.dboptimizer.core.generic.Pair;
import com.lanronia.sqlfocus.core.configuration.ICollectSQL;
import com.lanronia.sqlfocus.core.configuration.IConfiguration;
import com.lanronia.sqlfocus.core.datastorage.IDataReceiver;
import com.lanronia.sqlfocus.core.statistic.StatisticEnum;
import com.lanronia.sqlfocus.core.statistic.TableType;
import com.lanronia.sqlfocus.datacollection.collector.ConsumerDataManager;
import com.lanronia.sqlfocus.datacollection.collector.Messages;
import com.lanronia.sqlfocus.datacollection.collector.ResultRow;

import java.util.Collection;

import org.eclipse.osgi.util.NLS;

/**
 * This class represents the consumer thread for Microsoft SQL Server 2000.
 * 
 */
public class SQLServer2000ConsumerThread extends SQLServerConsumerThread {

	/** SQL server batch. */
	private static final String BATCH = "BATCH";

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
	protected SQLServer2000ConsumerThread(String sessionId, IConfiguration configuration, Collection<IDataReceiver> receivers,
			ConsumerDataManager consumerDataManager, ICollectSQL collectSQL, IConsumerThreadCallback callback) {
		super(sessionId, configuration, receivers, consumerDataManager, collectSQL, callback);
	}

	@Override
	protected void preprocess(ResultRow resultRow) {
		Pair<String, Boolean> parsedProcName;
		// Computed first because a session row without SQL text uses it as its SQL ID.
		Long dsProcedureId = setDSProcedureId(resultRow);

		if (resultRow.containsKey(StatisticEnum.SESSION_ID))
		{
			// With procedure text, resolve the procedure name; without SQL text, use a placeholder keyed by the DS Procedure ID.
			Object procedure = resultRow.get(StatisticEnum.PROCEDURE_TEXT);

			if (procedure != null) {

				// The hash is taken of the trimmed text, so surrounding whitespace does not change
				// it.
				String procedureText = procedure.toString().trim();
				Integer procedureHash = procedureText.hashCode();

				resultRow.put(StatisticEnum.PROCEDURE_HASH_VALUE, procedureHash);

				Object procedureName = resultRow.get(StatisticEnum.PROCEDURE_NAME);

				if (procedureName == null) {

					// The parsed pair gives the name to store and a flag telling whether that name
					// is trusted; if not, PROCEDURE_ID is used in the placeholder text instead.
					parsedProcName = getProcedureName(procedureHash, procedureText);
					resultRow.put(StatisticEnum.PROCEDURE_NAME, parsedProcName.first());
					procedureName = (parsedProcName.second().booleanValue() ? parsedProcName.first() : resultRow
							.get(StatisticEnum.PROCEDURE_ID));
				}

				if (resultRow.get(StatisticEnum.SQL_TEXT) == null) {

					// The SQL ID here is the DS procedure ID as a string, while the fallback below
					// uses an Integer hash.
					resultRow.put(StatisticEnum.SQL_ID, dsProcedureId.toString());

					String sqlText = NLS.bind(Messages.UNKNOWN_PROCEDURE, resultRow.get(StatisticEnum.DATABASE_NAME),
							procedureName);
					resultRow.put(StatisticEnum.SQL_TEXT, sqlText);

					resultRow.put(StatisticEnum.SQL_HASH_VALUE, sqlText.hashCode());
					resultRow.put(StatisticEnum.SQL_TYPE, BATCH);
					// The parse hashes are cleared because the placeholder text is not real SQL.
					resultRow.put(StatisticEnum.SUBJECT_HASH_VALUE, null);
					resultRow.put(StatisticEnum.PREDICATE_HASH_VALUE, null);
					resultRow.put(StatisticEnum.REMAINDER_HASH_VALUE, null);
				}

				// Example: EXECUTION_ID 57 with SQL_START 1000 becomes "57_1000", so repeated runs
				// of one execution get distinct IDs.
				resultRow.put(StatisticEnum.EXECUTION_ID,
						new StringBuilder().append(resultRow.get(StatisticEnum.EXECUTION_ID)).append("_")
								.append(resultRow.get(StatisticEnum.SQL_START)).toString());

			}

			// These counters and the nesting level are cleared on every session row, with or
			// without procedure text.
			resultRow.put(StatisticEnum.REQUEST_READS, null);
			resultRow.put(StatisticEnum.REQUEST_WRITES, null);
			resultRow.put(StatisticEnum.REQUEST_LOGICAL_READS, null);
			resultRow.put(StatisticEnum.NESTING_LEVEL, null);
		}

		if (resultRow.containsKey(StatisticEnum.SQL_TEXT))
		{
			if (resultRow.get(StatisticEnum.SQL_TEXT) == null) {
				// Text source order: COMMAND, then APPLICATION, then the UNKNOWN constant.
				String value = (resultRow.get(StatisticEnum.COMMAND) != null ? resultRow.get(StatisticEnum.COMMAND)
						.toString() : (resultRow.get(StatisticEnum.APPLICATION) != null ? resultRow
						.get(StatisticEnum.APPLICATION).toString() : UNKNOWN));
				value = NLS.bind(Messages.UNKNOWN_SQL, value);
				resultRow.put(StatisticEnum.SQL_TEXT, value);
				resultRow.put(StatisticEnum.SQL_HASH_VALUE, value.hashCode());
				// The SQL ID equals the hash of the generated text, so rows with the same
				// placeholder share one ID.
				resultRow.put(StatisticEnum.SQL_ID, value.hashCode());
				resultRow.put(StatisticEnum.SQL_TYPE, BATCH);
				resultRow.put(StatisticEnum.SUBJECT_HASH_VALUE, null);
				resultRow.put(StatisticEnum.PREDICATE_HASH_VALUE, null);
				resultRow.put(StatisticEnum.REMAINDER_HASH_VALUE, null);
			} else {
				addParsedStatistics(resultRow);
			}
		}

		// Register the SQL ID for the SQL_STAT table, once any placeholder ID above is set.
		if (resultRow.containsKey(StatisticEnum.SESSION_ID)) {
			// Runs last, so the ID registered is any placeholder set above rather than the
			// original value.
			consumerDataManager.getIdManager().add(TableType.SQL_STAT, resultRow.get(StatisticEnum.SQL_ID));
		}
	}
}
