/*
 * Repeatedly takes a batch of result rows for the main table's type from the shared
 * ConsumerDataManager, runs them through parse, processProcedureText, preprocess, process and
 * postprocess, and logs each stage's duration. Parsed statements are cached in the manager's
 * statement mapping, keyed by the hash of the trimmed SQL text. addParsedStatistics looks up that
 * cache through SQL_HASH_VALUE to split statements into subject, predicate and remainder.
 * postprocess turns rows into records per table for every receiver. When the loop ends, each
 * receiver gets an empty list per table, then the callback is notified.
 */
package com.lanronia.sqlfocus.datacollection.collector.consumer;

import com.lanronia.dbconnection.ServerIdentifier;
import com.lanronia.dbconnection.ServerVersion;
import com.lanronia.dboptimizer.core.license.TrialLicenseManager;
import com.lanronia.dboptimizer.core.license.Workflow;
import com.lanronia.sqlfocus.core.SQLFocusCorePlugin;
import com.lanronia.sqlfocus.core.configuration.ICollectSQL;
import com.lanronia.sqlfocus.core.configuration.IConfiguration;
import com.lanronia.sqlfocus.core.configuration.ServerMode;
import com.lanronia.sqlfocus.core.datastorage.IDataReceiver;
import com.lanronia.sqlfocus.core.log.FieldType;
import com.lanronia.sqlfocus.core.log.ILogEntry;
import com.lanronia.sqlfocus.core.log.ILogEntryType;
import com.lanronia.sqlfocus.core.log.LogEntry;
import com.lanronia.sqlfocus.core.log.LogEntryType;
import com.lanronia.sqlfocus.core.log.Logger;
import com.lanronia.sqlfocus.core.session.ISession;
import com.lanronia.sqlfocus.core.statistic.IRecord;
import com.lanronia.sqlfocus.core.statistic.ITable;
import com.lanronia.sqlfocus.core.statistic.StatisticEnum;
import com.lanronia.sqlfocus.datacollection.collector.ConsumerDataManager;
import com.lanronia.sqlfocus.datacollection.collector.Messages;
import com.lanronia.sqlfocus.datacollection.collector.ResultRow;
import com.lanronia.talon.core.utils.ETParserVersionSupport;
import com.idera.sql.facilities.editor.FragmentModifier;
import com.idera.sql.facilities.format.SQLFormatOptions;
import com.idera.sql.facilities.format.SQLFormatter;
import com.idera.sql.facilities.format.SQLFormatterFactory;
import com.idera.sql.model.ifaces.IFragmentManager;
import com.idera.sql.model.ifaces.ISQLFragment;
import com.idera.sql.model.ifaces.IStatementContainer;
import com.idera.sql.model.infrastructure.EnumFragmentType;
import com.idera.sql.model.infrastructure.EnumParserVersion;
import com.idera.sql.model.infrastructure.FragmentManagerFactory;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.osgi.util.NLS;

public abstract class AbstractConsumerThread implements Runnable {

	/**
	 * Passed to FragmentModifier.replaceAllTokensOfType in addParsedStatistics, so predicates that
	 * differ only in tokens of these types end up with the same text and hash.
	 */
	private static final Map<Integer, String> REPLACE_MAP = new HashMap<>();
	protected static final String UNKNOWN = "?"; //$NON-NLS-1$
	protected static final String SPACE = " "; //$NON-NLS-1$

	static {
		// token types in predicates replaced by neutral literals
		AbstractConsumerThread.REPLACE_MAP.put(21, "''"); //$NON-NLS-1$
		AbstractConsumerThread.REPLACE_MAP.put(75, "0"); //$NON-NLS-1$
	}

	protected final ServerVersion currentServerVersion;
	private IConsumerThreadCallback callback;
	/**
	 * Holds the batch currently being worked on; run replaces it on each pass, and postprocess
	 * reads it instead of taking a parameter, so postprocess depends on run having set it.
	 */
	private List<ResultRow> resultRows;
	protected ConsumerDataManager consumerDataManager;
	protected SQLFormatter sqlFormatter;
	protected IFragmentManager manager;
	protected EnumParserVersion parserVersion;
	protected Collection<IDataReceiver> receivers;
	protected IConfiguration configuration;
	protected String sessionId;
	protected ServerMode serverMode;
	protected ICollectSQL collectSQL;

	/**
	 * Constructor: Prepares a new consumer thread
	 * 
	 * @param sessionId
	 * @param configuration
	 * @param receivers
	 * @param consumerDataManager
	 * @param collectSQL
	 * @param callback
	 */
	protected AbstractConsumerThread(String sessionId, IConfiguration configuration, Collection<IDataReceiver> receivers,
			ConsumerDataManager consumerDataManager, ICollectSQL collectSQL,
			IConsumerThreadCallback callback) {

		this.sessionId = sessionId;
		this.configuration = configuration;
		this.receivers = receivers;
		this.consumerDataManager = consumerDataManager;
		this.collectSQL = collectSQL;

		this.callback = callback;
		// Without a session, the version falls back to the configuration's and the mode stays null.
		ISession session = SQLFocusCorePlugin.getDefault().getSessionManager(this.sessionId).getSession();
		if (session != null) {
			this.currentServerVersion = session.getMetadata().getServerVersion();
			this.serverMode = session.getMetadata().getServerMode();
		} else {
			this.currentServerVersion = this.configuration.getMinimumVersion();
		}

		// create sql formatter
		this.parserVersion = ETParserVersionSupport.getParserVersion(
				new ServerIdentifier("", configuration.getServerType(), this.currentServerVersion)); //$NON-NLS-1$
		// The formatter and the fragment manager share the parser version derived from the server
		// type and the version chosen above. parse relies on the manager keeping the statements
		// from its most recent parse call.
		this.sqlFormatter = SQLFormatterFactory.create(this.parserVersion, SQLFormatOptions.getDefaultSettings());
		this.manager = FragmentManagerFactory.createFragmentManager(this.parserVersion);
	}

	@Override
	public final void run() {
		try {
			// Ends only when the data manager returns an empty batch. An exception inside a batch
			// is printed and the loop moves on to the next batch, so one failing batch does not
			// stop the thread.
			while (true) {
				this.resultRows = this.consumerDataManager.getResultRows(this.collectSQL.getMainTable().getType());
				if (this.resultRows.isEmpty()) {
					break;
				}
				try {

					ILogEntry logEntry = new ProcessingLogEntry();
					long t1 = System.currentTimeMillis();
					logEntry.addData(ProcessingLogEntry.ROWS, this.resultRows.size());
					for (ResultRow resultRow : this.resultRows) {
						parse(resultRow);
					}
					long t2 = System.currentTimeMillis();
					logEntry.addData(ProcessingLogEntry.PARSE, t2 - t1);
					// Receives the whole batch after every row is parsed and before any row is
					// preprocessed. Each stage's logged duration is the gap between consecutive
					// timestamps, e.g. t22 - t2 for this step.
					processProcedureText(this.resultRows);
					long t22 = System.currentTimeMillis();
					logEntry.addData(ProcessingLogEntry.PROCESSPROCEDURETEXT, t22 - t2);
					for (ResultRow resultRow : this.resultRows) {
						preprocess(resultRow);
					}
					long t3 = System.currentTimeMillis();
					logEntry.addData(ProcessingLogEntry.PREPROCESS, t3 - t22);
					for (ResultRow resultRow : this.resultRows) {
						process(resultRow);
					}
					long t4 = System.currentTimeMillis();
					logEntry.addData(ProcessingLogEntry.PROCESS, t4 - t3);
					postprocess();
					long t5 = System.currentTimeMillis();
					logEntry.addData(ProcessingLogEntry.POSTPROCESS, t5 - t4);
					Logger.log(this.sessionId, logEntry);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		} finally {
			// Runs both on normal exit and when an exception escapes the loop. Every receiver gets
			// an empty list for each table type before the callback is told the thread finished.
			for (ITable table : this.collectSQL.getTables()) {
				for (IDataReceiver receiver : this.receivers) {
					receiver.receive(Collections.emptyList(), table.getType());
				}
			}
			this.callback.consumerThreadFinished(this);
		}
	}

	/**
	 * Parser thread -> one by one take the SQL statement -> go through the
	 * parser -> add statistics from the parser
	 * 
	 * @param resultRow
	 */
	protected void parse(ResultRow resultRow) {
		// Rows without SQL text are left untouched here, so they get no hash or default type from
		// this method.
		String sql = (String) resultRow.get(StatisticEnum.SQL_TEXT);
		if (sql == null) {
			return;
		}

		// Because the key hashes the trimmed text, statements that differ only in leading or
		// trailing whitespace share one cache entry, and a statement is parsed only on its first
		// sighting.
		Integer hashToStore = sql.trim().hashCode();
		if (!this.consumerDataManager.getStatementMapping().contains(hashToStore)) {
			String newSql = null;
			try {
				this.manager.parse(sql);
				IStatementContainer statementContainer = filterStatements(this.manager.getStatements());
				if (statementContainer != null) {
					// The filtered statement is formatted, every whitespace character becomes a
					// space and runs of spaces collapse to one, e.g. "SELECT\n  a" becomes "SELECT
					// a". The result is parsed again, and it is that reparsed statement that gets
					// cached.
					newSql = (String) this.sqlFormatter.format(statementContainer.getStatement().getExecutableSQL(this.parserVersion))
							.getFormattedObject();
					newSql = newSql.replaceAll("\\s", SPACE); //$NON-NLS-1$
					newSql = newSql.replaceAll(" {2,}", SPACE); //$NON-NLS-1$
					this.manager.parse(newSql);
				}
			} catch (IOException e) {
			}
			// Stores only when formatting produced text and the reparse gave exactly one
			// statement. Otherwise nothing is cached, and addParsedStatistics finds no statement
			// for this hash.
			if (newSql != null && this.manager.getStatementCount() == 1) {
				this.consumerDataManager.getStatementMapping().put(hashToStore, this.manager.getStatements()[0]);
			}
		}
		// Uses the same hash as the cache key, so addParsedStatistics can find the statement.
		// SQL_TYPE defaults to BATCH, and the three part hashes are present but null until
		// addParsedStatistics fills them.
		resultRow.put(StatisticEnum.SQL_HASH_VALUE, sql.trim().hashCode());
		resultRow.put(StatisticEnum.SQL_TYPE, "BATCH"); //$NON-NLS-1$
		resultRow.put(StatisticEnum.SUBJECT_HASH_VALUE, null);
		resultRow.put(StatisticEnum.PREDICATE_HASH_VALUE, null);
		resultRow.put(StatisticEnum.REMAINDER_HASH_VALUE, null);
	}

	protected void processProcedureText(List<ResultRow> resultRows) {
		// do nothing
	}

	/**
	 * fill in SQL text (if null), otherwise add parsed statistics
	 * 
	 * @param resultRow
	 */
	protected void preprocess(ResultRow resultRow) {

		// Rows with no SQL_TEXT key are skipped. A key holding null gets a placeholder text built
		// from COMMAND, else APPLICATION, else SQL_ID, else "?". Because parse skipped such rows,
		// the hash is computed here from that placeholder.
		if (resultRow.containsKey(StatisticEnum.SQL_TEXT)) {
			// when SQL text is missing
			if (resultRow.get(StatisticEnum.SQL_TEXT) == null) {
				String info = resultRow.get(StatisticEnum.COMMAND) != null ? resultRow.get(StatisticEnum.COMMAND).toString()
						: resultRow.get(StatisticEnum.APPLICATION) != null ? resultRow.get(StatisticEnum.APPLICATION).toString()
								: resultRow.get(StatisticEnum.SQL_ID) != null ? resultRow.get(StatisticEnum.SQL_ID).toString() : UNKNOWN;
				info = NLS.bind(Messages.UNKNOWN_SQL, info);
				resultRow.put(StatisticEnum.SQL_TEXT, info);
				resultRow.put(StatisticEnum.SQL_HASH_VALUE, info.hashCode());
			} else {
				addParsedStatistics(resultRow);
			}
		}
	}

	protected void process(ResultRow resultRow) {

	}

	/**
	 * When the data manager says SQL must not be saved, the subject, predicate and remainder texts
	 * and their hashes are removed. SQL text, procedure text and procedure name are replaced by
	 * the PROFILE placeholder, and part hashes are set to null. Then, per table, non-empty rows
	 * become records, and receivers are called only when that table produced at least one.
	 */
	final void postprocess() {
		if (!this.consumerDataManager.saveSQL()) {
			for (ResultRow resultRow : this.resultRows) {
				if (resultRow.containsKey(StatisticEnum.SUBJECT_SQL_TEXT)) {
					resultRow.remove(StatisticEnum.SUBJECT_SQL_TEXT);
					resultRow.remove(StatisticEnum.SUBJECT_HASH_VALUE);
				}
				if (resultRow.containsKey(StatisticEnum.PREDICATE_SQL_TEXT)) {
					resultRow.remove(StatisticEnum.PREDICATE_SQL_TEXT);
					resultRow.remove(StatisticEnum.PREDICATE_HASH_VALUE);
				}
				if (resultRow.containsKey(StatisticEnum.REMAINDER_SQL_TEXT)) {
					resultRow.remove(StatisticEnum.REMAINDER_SQL_TEXT);
					resultRow.remove(StatisticEnum.REMAINDER_HASH_VALUE);
				}
				if (resultRow.containsKey(StatisticEnum.SQL_TEXT)) {
					resultRow.put(StatisticEnum.SQL_TEXT,
							TrialLicenseManager.getPlaceholderMessage(Workflow.PROFILE));
					resultRow.put(StatisticEnum.SUBJECT_HASH_VALUE, null);
					resultRow.put(StatisticEnum.PREDICATE_HASH_VALUE, null);
					resultRow.put(StatisticEnum.REMAINDER_HASH_VALUE, null);
				}
				if (resultRow.containsKey(StatisticEnum.PROCEDURE_TEXT)) {
					resultRow.put(StatisticEnum.PROCEDURE_TEXT,
							TrialLicenseManager.getPlaceholderMessage(Workflow.PROFILE));
				}
				if (resultRow.containsKey(StatisticEnum.PROCEDURE_NAME)) {
					resultRow.put(StatisticEnum.PROCEDURE_NAME,
							TrialLicenseManager.getPlaceholderMessage(Workflow.PROFILE));
				}
			}
		}
		for (ITable table : this.collectSQL.getTables()) {
			List<IRecord> rows = new LinkedList<IRecord>();
			for (ResultRow resultRow : this.resultRows) {
				if (!resultRow.isEmpty()) {
					resultRow.getRecords(rows, table, this.consumerDataManager.getTableDataManager());
				}
			}
			if(!rows.isEmpty()){
				for (IDataReceiver receiver : this.receivers) {
					receiver.receive(rows, table.getType());
				}
			}

		}
	}

	protected abstract IStatementContainer filterStatements(IStatementContainer[] statementContainers);

	/**
	 * find the part of the SQL we need for block statistics
	 * 
	 * @param resultRow
	 */
	protected void addParsedStatistics(ResultRow resultRow) {

		// The lookup key is the SQL_HASH_VALUE that parse set from the trimmed text. When nothing
		// was cached, the row keeps type BATCH and null part hashes.
		IStatementContainer statementContainer = this.consumerDataManager.getStatementMapping().get(
				(Integer) resultRow.get(StatisticEnum.SQL_HASH_VALUE));
		ISQLFragment statement = statementContainer == null ? null : statementContainer.getStatement();

		if (statement != null) {
			String sqlType = statement.getType().name();
			if (StringUtils.isNotEmpty(sqlType)) {
				resultRow.put(StatisticEnum.SQL_TYPE, sqlType);
			}

			ISQLFragment predicateFragment = statement.getFragment(EnumFragmentType.WHERECLAUSE);
			if (predicateFragment != null) {
				// Splits the statement text around the WHERE clause. For text of length 40 with
				// the clause spanning 20 to 30, subject is characters 0 to 19 and remainder starts
				// at 31. When the length is not above the clause end, remainder is null.
				String subject = statement.getSQL().substring(0, predicateFragment.getStart());
				String remainder = statement.getSQL().length() > predicateFragment.getEnd() ? statement.getSQL()
						.substring(predicateFragment.getEnd() + 1) : null;
				// Replacement runs after subject and remainder are cut from the statement text and
				// before the predicate text is read, so only the predicate is read with replaced
				// literals.
				FragmentModifier.replaceAllTokensOfType(predicateFragment, AbstractConsumerThread.REPLACE_MAP);
				String predicate = predicateFragment.getSQL();

				// Each part and its hash are stored only when the text is non-empty; otherwise the
				// hash stays null as parse left it.
				if (StringUtils.isNotEmpty(subject)) {
					resultRow.put(StatisticEnum.SUBJECT_HASH_VALUE, subject.hashCode());
					resultRow.put(StatisticEnum.SUBJECT_SQL_TEXT, subject);
				}

				if (StringUtils.isNotEmpty(predicate)) {
					resultRow.put(StatisticEnum.PREDICATE_HASH_VALUE, predicate.hashCode());
					resultRow.put(StatisticEnum.PREDICATE_SQL_TEXT, predicate);
				}

				if (StringUtils.isNotEmpty(remainder)) {
					resultRow.put(StatisticEnum.REMAINDER_HASH_VALUE, remainder.hashCode());
					resultRow.put(StatisticEnum.REMAINDER_SQL_TEXT, remainder);
				}
			}
		}

	}

	/**
	 * Fills DS_PROCEDURE_ID only for rows that carry a PROCEDURE_ID key, and returns null for
	 * other rows.
	 */
	protected Long setDSProcedureId(ResultRow resultRow) {
		Long dsProcedureId = null;
		if (resultRow.containsKey(StatisticEnum.PROCEDURE_ID)) {
			dsProcedureId = getDSProcedureId(resultRow);
			resultRow.put(StatisticEnum.DS_PROCEDURE_ID, dsProcedureId);
		}
		return dsProcedureId;
	}

	protected Long getDSProcedureId(ResultRow resultRow) {
		long dsProcedureId = 0;
		int procedureId = (int) resultRow.get(StatisticEnum.PROCEDURE_ID);
		if (procedureId != 0) {
			int databaseId = (int) resultRow.get(StatisticEnum.DATABASE_ID);
			// Puts the database id in the upper 32 bits and the procedure id in the lower ones.
			// For example, database 5 and procedure 7 give 5 << 32 | 7 = 21474836487. A procedure
			// id of 0 returns 0 without reading DATABASE_ID.
			dsProcedureId = (long) databaseId << 32 | procedureId;
		}
		return dsProcedureId;
	}

	/**
	 * Log entry type for one batch: the row count as an int and one duration per pipeline stage,
	 * all filled in by run.
	 */
	private static class ProcessingLogEntry extends LogEntry {

		public static final String PROCESSING = "Processing";
		public static final String PARSE = "Parses";
		public static final String PROCESSPROCEDURETEXT = "Procedure";
		public static final String PREPROCESS = "Preprocess";
		public static final String PROCESS = "Process";
		public static final String POSTPROCESS = "Postprocess";
		public static final String ROWS = "#Rows";
		private static final ILogEntryType ENTRY_TYPE = new LogEntryType(PROCESSING);
		static {

			ENTRY_TYPE.addMetadata(PARSE, FieldType.DURATION);
			ENTRY_TYPE.addMetadata(PROCESSPROCEDURETEXT, FieldType.DURATION);
			ENTRY_TYPE.addMetadata(PREPROCESS, FieldType.DURATION);
			ENTRY_TYPE.addMetadata(PROCESS, FieldType.DURATION);
			ENTRY_TYPE.addMetadata(POSTPROCESS, FieldType.DURATION);
			ENTRY_TYPE.addMetadata(ROWS, FieldType.INT);
		}

		public ProcessingLogEntry() {
			super(ENTRY_TYPE);
		}

	}
}
