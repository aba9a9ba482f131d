/*
 * Adapts Oracle rows around the shared consumer flow: preprocess drops rows, normalises procedure
 * and bind variable values, and registers the IDs that other tables are then fetched for, while
 * process sets wait classes and rewrites enqueue and latch wait events on session rows. The
 * consumer data manager carries the state shared between rows of different tables: the ignore
 * listing, the process address to session mapping, the object listing and the ID manager. A
 * process row therefore finds its session ID only if the session row with the same address was
 * preprocessed before it.
 */
package com.lanronia.sqlfocus.datacollection.collector.consumer;

import com.lanronia.dbconnection.ServerVersion;
import com.lanronia.dboptimizer.core.generic.Pair;
import com.lanronia.sqlfocus.core.SQLFocusCorePlugin;
import com.lanronia.sqlfocus.core.configuration.ICollectSQL;
import com.lanronia.sqlfocus.core.configuration.IConfiguration;
import com.lanronia.sqlfocus.core.configuration.ServerMode;
import com.lanronia.sqlfocus.core.datacollection.util.OracleLatchNames;
import com.lanronia.sqlfocus.core.datacollection.util.OracleWaitClasses;
import com.lanronia.sqlfocus.core.datastorage.IDataReceiver;
import com.lanronia.sqlfocus.core.statistic.IStatistic;
import com.lanronia.sqlfocus.core.statistic.StatisticEnum;
import com.lanronia.sqlfocus.core.statistic.TableType;
import com.lanronia.sqlfocus.datacollection.collector.ConsumerDataManager;
import com.lanronia.sqlfocus.datacollection.collector.ResultRow;
import com.idera.sql.model.ifaces.IStatementContainer;
import com.idera.sql.model.infrastructure.EnumFragmentType;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * This class represents the consumer thread for Oracle.
 * 
 */
public class OracleConsumerThread extends AbstractConsumerThread {

	/** Marker in the SQL text of statements that must be ignored. */
	private static final String IGNORE_THIS = "##IGNORE_THIS##";

	/** Buffer busy wait constant. */
	private static final String BBW = "buffer busy waits";

	/**
	 * Session rows whose MODULE or ACTION equals this value, ignoring case, are emptied in
	 * preprocess.
	 */
	private static final String DBO = "DBO";
	/**
	 * Prepended to non-null procedure source so that the stored text starts as a full routine
	 * definition.
	 */
	private static final String ROUTINE_PREFIX = "CREATE OR REPLACE ";

	/** Procedure ID pattern. */
	private static final String PROC_ID_PATTERN = "{0}_{1}";

	/** Enqueue constant. */
	private static final String ENQUEUE = "enqueue";

	/** Latch free constant. */
	private static final String LATCH_FREE = "latch free";

	/** Version 10 check. */
	private static final ServerVersion ORACLE_VERSION_10 = ServerVersion.V10_0;

	/**
	 * Internal flag. This is 'true' when we are dealing with an Oracle version
	 * lower than Oracle 10.
	 */
	private boolean isVersionLowerThan10;
	
	/**
	 * Wait event that is emptied out of session rows when filterVirtualCircuitWait is set.
	 */
	private static final String VIRTUAL_CIRCUIT_WAIT = "virtual circuit wait";
	/**
	 * Set once in the constructor from the actual server version of the session, not from the
	 * configured minimum version.
	 */
	private boolean filterVirtualCircuitWait;
	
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
	protected OracleConsumerThread(String sessionId, IConfiguration configuration, Collection<IDataReceiver> receivers,
			ConsumerDataManager consumerDataManager, ICollectSQL collectSQL, IConsumerThreadCallback callback) {
		super(sessionId, configuration, receivers, consumerDataManager, collectSQL, callback);

		// Uses the configured minimum version, so a mixed setup is treated as pre-10 if any
		// allowed version is below 10.
		isVersionLowerThan10 = configuration.getMinimumVersion().compareTo(ORACLE_VERSION_10) < 0;
		// The session for this session ID must already exist in the core plugin's session manager
		// when the thread is built.
		ServerVersion serverVersion = SQLFocusCorePlugin.getDefault().getSessionManager(sessionId).getSession().getMetadata().getServerVersion();
		
		// The 'virtual circuit wait' is filtered for Oracle versions lower than 11.2.0.1.
		filterVirtualCircuitWait = serverVersion.compareTo(new ServerVersion(11,2,0,1)) < 0;
	}

	/**
	 * Runs per row before process, branching on the main table type; an emptied row is skipped by
	 * process and falls through the final ignore check.
	 */
	@Override
	protected void preprocess(ResultRow resultRow) {

		// Check for the 'ignore this' keyword.
		if (resultRow.getMainTable().getType() == TableType.SQL_TEXT) {

			if (resultRow.get(StatisticEnum.SQL_TEXT).toString().contains(IGNORE_THIS)) {

				// Remembering the SQL ID lets the final check below also empty later rows of any
				// table that carry this ID.
				consumerDataManager.getOracleIgnoreHashListing().add((String) resultRow.get(StatisticEnum.SQL_ID));
				resultRow.clear();
			} else {

				addParsedStatistics(resultRow);
			}
		} else if (resultRow.getMainTable().getType() == TableType.BIND_VAR) {

			// Only the bind variable name is defaulted; other null values stay as they are.
			processNullRecords(resultRow);
		} else if (resultRow.getMainTable().getType() == TableType.SESSION) {

			if ((resultRow.get(StatisticEnum.MODULE) != null && resultRow.get(StatisticEnum.MODULE).toString().equalsIgnoreCase(DBO))
					|| (resultRow.get(StatisticEnum.ACTION) != null && resultRow.get(StatisticEnum.ACTION).toString().equalsIgnoreCase(DBO))) {

				resultRow.clear();
			} else {

				Object instanceId = resultRow.get(StatisticEnum.INSTANCE_ID);

				Object waitEvent = resultRow.get(StatisticEnum.WAIT_EVENT);
				// Returning here skips registering any IDs for the filtered row.
				if (filterVirtualCircuitWait && VIRTUAL_CIRCUIT_WAIT.equals(waitEvent)) {
					resultRow.clear();
					return;
				}
				// The raw event is kept because process may later overwrite WAIT_EVENT with an
				// enqueue or latch name.
				resultRow.put(StatisticEnum.ORIGINAL_WAIT_EVENT, waitEvent);

				Object paddr = resultRow.get(StatisticEnum.PADDR);

				Object processSessionId = resultRow.get(StatisticEnum.SESSION_ID);
				// The process ID is registered only when the mapping's put reports false for this
				// address.
				if (!consumerDataManager.getOraclePaddrSessionIdMapping().put(paddr, processSessionId)) {

					// In cluster mode the ID is paired with the instance ID, so the same address
					// on two instances yields two IDs.
					consumerDataManager.getIdManager().add(TableType.PROCESS, (serverMode == ServerMode.CLUSTER ? new Pair(paddr, instanceId) : paddr));
				}

				Object sqlId = resultRow.get(StatisticEnum.SQL_ID);
				consumerDataManager.getIdManager().add(TableType.SQL_TEXT, sqlId);

				Object childNumber = resultRow.get(StatisticEnum.CHILD_NUMBER);
				if (childNumber != null) {

					// Bind variables are registered per SQL ID and child number pair, and only
					// when a child number is present.
					consumerDataManager.getIdManager().add(TableType.BIND_VAR, new Pair(sqlId, childNumber));
				}

				consumerDataManager.getIdManager().add(TableType.SQL_STAT, (serverMode == ServerMode.CLUSTER ? new Pair(sqlId, instanceId) : sqlId));

				consumerDataManager.getIdManager().add(TableType.EVENT_STAT, (serverMode == ServerMode.CLUSTER ? new Pair(waitEvent, instanceId) : waitEvent));

				// Also stores DS_PROCEDURE_ID on the row, even when it is null.
				Object procedureId = getOracleDSProcedureId(resultRow);
				if (procedureId != null) {

					consumerDataManager.getIdManager().add(TableType.PROC_TEXT, procedureId);
				}
			}
		} else if (resultRow.getMainTable().getType() == TableType.PROCESS) {

			String paddr = resultRow.get(StatisticEnum.PROCESS_ADDR).toString();
			// The session ID comes from the mapping filled by session rows; an address not yet
			// seen yields whatever the mapping returns for an unknown key.
			resultRow.put(StatisticEnum.SESSION_ID, consumerDataManager.getOraclePaddrSessionIdMapping().get(paddr));
		} else if (resultRow.getMainTable().getType() == TableType.PROC_TEXT) {

			Object procedureText = resultRow.get(StatisticEnum.PROCEDURE_TEXT);
			// Empty text stays empty rather than getting the prefix.
			String procText = procedureText == null ? "" : ROUTINE_PREFIX.concat(procedureText.toString());

			Object procName = resultRow.get(StatisticEnum.PROCEDURE_NAME);
			String objectName = resultRow.get(StatisticEnum.OBJECT_NAME).toString();

			// Example: OBJECT_NAME "PKG" with PROCEDURE_NAME "RUN" gives "PKG.RUN"; with a null or
			// empty name it gives "PKG".
			if (procName == null || StringUtils.isEmpty(procName.toString())) {

				resultRow.put(StatisticEnum.PROCEDURE_NAME, objectName);
			} else {

				resultRow.put(StatisticEnum.PROCEDURE_NAME, objectName + '.' + procName.toString());
			}

			resultRow.put(StatisticEnum.PROCEDURE_TEXT, procText);
			// The hash is taken after the prefix is added, so it matches the stored text.
			resultRow.put(StatisticEnum.PROCEDURE_HASH_VALUE, procText.hashCode());
		}

		// Last resort check against the ignore hash listing.
		if (resultRow.containsKey(StatisticEnum.SQL_ID)
				&& consumerDataManager.getOracleIgnoreHashListing().contains((String) resultRow.get(StatisticEnum.SQL_ID))) {

			// Applies to every table type, so rows arriving after their SQL text was marked
			// ignored are emptied as well.
			resultRow.clear();
		}
	}

	/**
	 * Returns the Oracle DS Procedure ID.
	 * 
	 * @param resultRow
	 *            The result row.
	 * @return The Oracle DS Procedure ID.
	 */
	private Object getOracleDSProcedureId(ResultRow resultRow) {

		// The current object and subprogram are preferred; the entry point pair is used only when
		// OBJECT_ID is null or empty.
		Object procId = resultRow.get(StatisticEnum.OBJECT_ID);
		Object subprogramId = null;

		if (procId == null || StringUtils.isEmpty(procId.toString())) {

			procId = resultRow.get(StatisticEnum.ENTRY_OBJECT_ID);
			subprogramId = resultRow.get(StatisticEnum.ENTRY_SUBPROGRAM_ID);
		} else {

			subprogramId = resultRow.get(StatisticEnum.SUBPROGRAM_ID);
		}

		// Both parts are passed as strings so MessageFormat applies no locale number grouping;
		// OBJECT_ID 512 and SUBPROGRAM_ID 3 give "512_3", and a missing part gives null.
		Object pId = (procId != null && subprogramId != null ? MessageFormat.format(PROC_ID_PATTERN, procId.toString(), subprogramId.toString()) : null);
		resultRow.put(StatisticEnum.DS_PROCEDURE_ID, pId);
		return pId;
	}

	/**
	 * Batch separator fragments are ignored; the result is null when zero or several real
	 * statements remain.
	 */
	@Override
	protected IStatementContainer filterStatements(IStatementContainer[] statements) {

		List<IStatementContainer> results = new ArrayList<IStatementContainer>();

		for (int i = 0; i < statements.length; i++) {

			if (!statements[i].getStatement().getType().equals(EnumFragmentType.BATCHSEPARATOR)) {

				results.add(statements[i]);
			}
		}
		return (results.size() == 1 ? results.get(0) : null);
	}

	@Override
	protected void process(ResultRow resultRow) {

		// Only session rows are processed, and rows emptied in preprocess are skipped.
		if (resultRow.getMainTable().getType() == TableType.SESSION) {

			if (!resultRow.isEmpty()) {

				String eventName = resultRow.get(StatisticEnum.WAIT_EVENT).toString();
				// The class is upper-cased so that it can be compared with "USER I/O" below.
				resultRow.put(StatisticEnum.WAIT_CLASS,
						OracleWaitClasses.lookupEventClass(this.currentServerVersion, eventName).toUpperCase());

				if ("USER I/O".equals(resultRow.get(StatisticEnum.WAIT_CLASS)) || BBW.equals(eventName)) {

					Object currentObj = resultRow.get(StatisticEnum.CURRENT_OBJ);
					// Only positive object numbers are considered, and any other object ID is
					// registered only when the listing's add reports false.
					if (currentObj != null && ((Integer) currentObj).intValue() > 0) {
						if (!consumerDataManager.getOracleObjectListing().add((Integer) currentObj)) {

							consumerDataManager.getIdManager().add(TableType.OBJECT, currentObj);
						}
					}
				}

				// Before version 10 the enqueue type and mode are derived from P1. Example: P1
				// 1415053318 keeps 1409286144 above bit 24, which divided by 16777215 gives 84;
				// bits 16 to 23 give 5767168, which divided by 65535 gives 88; P1 % 16 gives 6; so
				// the event becomes "enqueue: " followed by chars 84 and 88 and " mode 6".
				if (isVersionLowerThan10 && ENQUEUE.equals(eventName)) {

					long p1Value = ((Long) resultRow.get(StatisticEnum.P1)).longValue();
					long type1 = (p1Value & -16777216) / 16777215;
					long type2 = (p1Value & 16711680) / 65535;
					long lmode = p1Value % 16;
					resultRow.put(StatisticEnum.WAIT_EVENT, new StringBuilder("enqueue: ") //
							.append((char) (int) type1).append((char) (int) type2) //
							.append(" mode ").append(lmode).toString());
				}

				if (LATCH_FREE.equals(eventName)) {

					// The latch is looked up by P2 for the current server version.
					String latchName = OracleLatchNames.lookupLatch(this.currentServerVersion, resultRow.get(StatisticEnum.P2).toString());
					// When the lookup only echoes the generic name, the event and its wait class
					// are left unchanged.
					if (!LATCH_FREE.equals(latchName)) {

						resultRow.put(StatisticEnum.WAIT_EVENT, latchName);
						resultRow.put(StatisticEnum.WAIT_CLASS, "APPLICATION");
					}
				}
			}
		}
	}

	/**
	 * Replaces a null bind variable name with an empty string.
	 * 
	 * @param resultRow
	 *            The result row.
	 */
	protected void processNullRecords(ResultRow resultRow) {

		// Bind variable rows only: a null VAR_NAME becomes an empty string.
		if (resultRow.getMainTable().getType() == TableType.BIND_VAR) {

			for (IStatistic statistic : resultRow.getMainTable().getStatistics()) {

				if (statistic.getEnum() == StatisticEnum.VAR_NAME) {

					if (resultRow.get(statistic.getEnum()) == null) {

						resultRow.put(statistic.getEnum(), StringUtils.EMPTY);
					}
				}
			}
		}
	}
}
