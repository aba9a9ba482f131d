/*
 * Turns Sybase result rows into stored statistics, including SQL run inside stored procedures.
 * preprocess tags each session row that runs in a procedure with a "sqlId, line" id. It then
 * queues a fetch of the procedure text and records the line under the procedure id. parse caches
 * one parsed statement per text hash and links the procedure id to that hash. When procedure text
 * is collected, processProcedureText takes the recorded lines, finds the command at each line in
 * the cached procedure, and adds one new SQL row per line. process drops marked rows and fills
 * wait details.
 */
package com.lanronia.sqlfocus.datacollection.collector.consumer;

import com.lanronia.dbconnection.ServerVersion;
import com.lanronia.sqlfocus.core.configuration.ICollectSQL;
import com.lanronia.sqlfocus.core.configuration.IConfiguration;
import com.lanronia.sqlfocus.core.datacollection.util.SybaseWaitClasses;
import com.lanronia.sqlfocus.core.datastorage.IDataReceiver;
import com.lanronia.sqlfocus.core.statistic.StatisticEnum;
import com.lanronia.sqlfocus.core.statistic.TableType;
import com.lanronia.sqlfocus.datacollection.collector.ConsumerDataManager;
import com.lanronia.sqlfocus.datacollection.collector.Messages;
import com.lanronia.sqlfocus.datacollection.collector.ResultRow;
import com.idera.sql.model.commands.ifaces.IProcedure;
import com.idera.sql.model.ifaces.ISQLCommand;
import com.idera.sql.model.ifaces.ISQLFragment;
import com.idera.sql.model.ifaces.IStatementContainer;
import com.idera.sql.model.infrastructure.EnumFragmentType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class SybaseConsumerThread extends AbstractConsumerThread {

	/**
	 * {0} is filled with the procedure id when the server gave no procedure name.
	 */
	private final static String UNKNOWN_NAME = "UNKNOWN[{0}]"; //$NON-NLS-1$

	protected SybaseConsumerThread(String sessionId,
			IConfiguration configuration,
			Collection<IDataReceiver> receivers,
			ConsumerDataManager consumerDataManager, ICollectSQL collectSQL,
			IConsumerThreadCallback callback) {
		super(sessionId, configuration, receivers, consumerDataManager,
				collectSQL, callback);
	}

	@Override
	protected IStatementContainer filterStatements(IStatementContainer[] statements) {
		List<IStatementContainer> results = new ArrayList<IStatementContainer>();
		for (int i=0;i<statements.length;i++) {
			if (!statements[i].getStatement().getType().equals(EnumFragmentType.USE) && !statements[i].getStatement().getType().equals(EnumFragmentType.BATCHSEPARATOR)) {
				results.add(statements[i]);
			}
		}
		return results.size() == 1 ? results.get(0) : null;
	}

	@Override
	protected void process(ResultRow resultRow) {
		String sqlText = (String)resultRow.get(StatisticEnum.SQL_TEXT);
		// A row whose text holds this marker is emptied, so it carries no statistics onward.
		if (sqlText != null && sqlText.contains("##IGNORE_THIS##")) { //$NON-NLS-1$
			resultRow.clear();
		}
		
		else if (resultRow.containsKey(StatisticEnum.SESSION_ID)) {
			// Wait class and description are both looked up from WAIT_EVENT_ID for the current
			// server version, and the snapshot time becomes the SQL usage time.
			resultRow.put(StatisticEnum.WAIT_CLASS, SybaseWaitClasses.lookupEventClass(currentServerVersion, (Integer)resultRow.get(StatisticEnum.WAIT_EVENT_ID)));
			resultRow.put(StatisticEnum.WAIT_EVENT, SybaseWaitClasses.lookupEventDescription(currentServerVersion, (Integer)resultRow.get(StatisticEnum.WAIT_EVENT_ID)));
			resultRow.put(StatisticEnum.SQL_USAGE_TIME, resultRow.get(StatisticEnum.SNAPSHOT_TIME));
		}
		
	}
	

	@Override
	protected void processProcedureText(List<ResultRow> resultRows) {
		// This runs only for procedure-text collections; for any other main table it does nothing.
		if (collectSQL.getMainTable().getType() == TableType.PROC_TEXT) {
			List<ResultRow> newResultRows = new ArrayList<ResultRow>();
			for (ResultRow resultRow : resultRows) {
				Long dsProcedureId = getDSProcedureId(resultRow);
				Integer dsProcedureHash = consumerDataManager.getSybaseProcedureIdMapping().get(dsProcedureId);
				// getAndClear takes the pending lines for this procedure, so each recorded line
				// produces at most one new row. The hash comes from the link that parse stored for
				// this procedure id.
				Set<SybaseProcedureSQLData> sqlDataSet = consumerDataManager.getSybaseProcedureSQLDataManager().getAndClear(dsProcedureId);
				for (SybaseProcedureSQLData sqlData : sqlDataSet) {
					IStatementContainer statement = consumerDataManager.getStatementMapping().get(dsProcedureHash);
					// A row is built only when the procedure's text was parsed into exactly one
					// cached statement and that statement is a procedure.
					if (statement != null && statement.getStatement() instanceof IProcedure) {
						String sql = getChildStatement(statement.getStatement(), sqlData.getLineNum());
						ResultRow newRow = getNewSQLResultRow();
						newRow.put(StatisticEnum.SQL_ID, sqlData.getSqlId());
						newRow.put(StatisticEnum.SQL_TEXT, sql);
						newRow.put(StatisticEnum.SQL_HASH_VALUE, sql == null ? null : sql.hashCode());
						newRow.put(StatisticEnum.SQL_USAGE_TIME, resultRow.get(StatisticEnum.SQL_USAGE_TIME));
						newResultRows.add(newRow);
					}
				}
			}
			// The new rows go through the base class parse, not this class's override.
			for (ResultRow resultRow : newResultRows) {
				super.parse(resultRow);
			}
			if (!newResultRows.isEmpty()) {
				// Servers with a minimum version below 15.02 store the new rows in the session
				// table; later versions store them in the SQL text table.
				consumerDataManager.safeAddResultRows(configuration.getMinimumVersion().compareTo(ServerVersion.V15_02) < 0 ? TableType.SESSION :
						TableType.SQL_TEXT, newResultRows);
			}
		}
	}

	/**
	 * Returns the executable SQL of the command containing the given line of the fragment.
	 */
	private String getChildStatement(ISQLFragment fragment, int lineNumber) {
		// lineNumber is 1-based. With CRLF text each piece keeps its trailing \r, so the offsets
		// still count every character.
		String[] pieces = fragment.getSQL().split("\n");
		// A line number past the end of the text is reported to standard error.
		if (pieces.length < lineNumber) {
			System.err.println("SQL of " + pieces.length + " lines asked for line number " + lineNumber + ".");
		}
		int index = 0;
		for (int line = 1; line < lineNumber; line++) {
			index += pieces[line - 1].length() + 1;
		}
		index += pieces[lineNumber - 1].indexOf(pieces[lineNumber - 1].trim());
		ISQLFragment parent = fragment.getTokenAtPos(index).getParentFragment();
		// From the token at that offset, the walk goes up to the enclosing command; if there is
		// none, the result is null.
		while (!(parent instanceof ISQLCommand) && parent != null) {
			parent = parent.getParent();
		}
		
		return (parent == null ? null : parent.getExecutableSQL(parserVersion).trim());
	}

	@Override
	protected void parse(ResultRow resultRow) {
		String sqlText = (String)resultRow.get(StatisticEnum.SQL_TEXT);
		String procText = (String)resultRow.get(StatisticEnum.PROCEDURE_TEXT);
		// SQL text wins over procedure text. Only uncached texts are parsed, keyed by the hash of
		// the trimmed text.
		String textToStore = sqlText != null ? sqlText : procText;
		Integer hashToStore = textToStore == null ? null : textToStore.trim().hashCode();
		if (textToStore != null && !consumerDataManager.getStatementMapping().contains(hashToStore)) {
			String formattedSQL = null;
			try {
				manager.parse(textToStore);
				// SQL text is reduced to its single statement, then formatted and parsed again;
				// procedure text is parsed as is.
				if (procText == null) {
					IStatementContainer filteredStatement = filterStatements(manager.getStatements());
					if (filteredStatement != null) {
						formattedSQL = (String) sqlFormatter.format(filteredStatement.getStatement().getExecutableSQL(parserVersion)).getFormattedObject();
						//Get rid of \r, tabs, etc.
						formattedSQL = formattedSQL.replaceAll("\\s", SPACE); //$NON-NLS-1$
						//Get rid of space repeats
						formattedSQL = formattedSQL.replaceAll(" {2,}", " "); //$NON-NLS-1$ //$NON-NLS-2$
						//Results in a single line single space SQL, ready to be parsed.
						manager.parse(formattedSQL);
					}
				}
			}
			catch (IOException e) {
				//Ignore
			}
			// Only a parse that leaves exactly one statement is cached.
			if (manager.getStatementCount() == 1) {
				consumerDataManager.getStatementMapping().put(hashToStore, manager.getStatements()[0]);
			}	
		}
		
		if (sqlText != null) {
			resultRow.put(StatisticEnum.SQL_HASH_VALUE, sqlText.trim().hashCode());
			resultRow.put(StatisticEnum.SQL_TYPE, "BATCH"); //$NON-NLS-1$
			resultRow.put(StatisticEnum.SUBJECT_HASH_VALUE, null);
			resultRow.put(StatisticEnum.PREDICATE_HASH_VALUE, null);
			resultRow.put(StatisticEnum.REMAINDER_HASH_VALUE, null);
		}
		else if (procText != null) {
			Long dsProcedureId = getDSProcedureId(resultRow);

			resultRow.put(StatisticEnum.PROCEDURE_HASH_VALUE, hashToStore);
			// This procedure-id-to-hash link is what processProcedureText uses later to find the
			// parsed procedure.
			consumerDataManager.getSybaseProcedureIdMapping().put(dsProcedureId, hashToStore);
			
			// The name was stored by preprocess for this procedure id; the value is null if
			// preprocess never stored one.
			String procedureName = consumerDataManager.getSybaseProcNameMapping().get(dsProcedureId);
			resultRow.put(StatisticEnum.PROCEDURE_NAME, procedureName);
		}
	}

	@Override
	protected void preprocess(ResultRow resultRow) {
	
		// The base preprocess runs before the procedure id is set and before the session row is
		// checked.
		super.preprocess(resultRow);
		
		Long dsProcedureId = setDSProcedureId(resultRow);

		// Only session rows with a nonzero procedure id and a PROCEDURE_NAME key qualify, and the
		// name must be non-empty unless the minimum version is below 15.02.
		if (resultRow.containsKey(StatisticEnum.SESSION_ID) && dsProcedureId != 0L && 
				resultRow.containsKey(StatisticEnum.PROCEDURE_NAME) && 
					((resultRow.get(StatisticEnum.PROCEDURE_NAME) != null && !StringUtils.isEmpty(resultRow.get(StatisticEnum.PROCEDURE_NAME).toString())) || 
						configuration.getMinimumVersion().compareTo(ServerVersion.V15_02) < 0)) {
			String sqlId = resultRow.get(StatisticEnum.SQL_ID) + ", " + resultRow.get(StatisticEnum.PROCEDURE_LINE_NUM); //$NON-NLS-1$
			resultRow.put(StatisticEnum.SQL_ID, sqlId);
			resultRow.put(StatisticEnum.EXECUTION_ID, sqlId);
			SybaseProcedureData procData = new SybaseProcedureData((Integer)resultRow.get(StatisticEnum.PROCEDURE_ID), (Integer)resultRow.get(StatisticEnum.DATABASE_ID), resultRow.get(StatisticEnum.DATABASE_NAME).toString());
			consumerDataManager.getIdManager().add(TableType.PROC_TEXT, procData);
			SybaseProcedureSQLData sqlData = new SybaseProcedureSQLData(procData, sqlId, (Integer)resultRow.get(StatisticEnum.PROCEDURE_LINE_NUM));
			consumerDataManager.getSybaseProcedureSQLDataManager().add(dsProcedureId, sqlData);
			// A null name, which only versions below 15.02 can reach here, becomes UNKNOWN_NAME
			// with the procedure id substituted.
			String procedureName = resultRow.get(StatisticEnum.PROCEDURE_NAME) == null ? Messages.bind(UNKNOWN_NAME, dsProcedureId) : resultRow.get(StatisticEnum.PROCEDURE_NAME).toString();
			consumerDataManager.getSybaseProcNameMapping().put(dsProcedureId, procedureName);
		}
	}

	private ResultRow getNewSQLResultRow() {
		ResultRow resultRow = new ResultRow(consumerDataManager.getSybaseSQLTables());
		// sessionId must be numeric; Long.valueOf throws NumberFormatException otherwise.
		resultRow.put(StatisticEnum.PROFILE_ID, Long.valueOf(sessionId));
		return resultRow;
	}

}
