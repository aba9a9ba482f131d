/*
 * Prepares SQL Server 2005 result rows before they are stored, by the type of the row's main
 * table. Session rows get a SQL id built from the SQL handle, start and end, and queue fetches of
 * SQL text, statistics and, inside a procedure, procedure text. Text, statistics and procedure
 * rows get the same derived keys, so they can be joined back to the session rows. Two listings
 * held by consumerDataManager are shared across calls, so each id's text fetch is queued once, not
 * once per session row.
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

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.osgi.util.NLS;

public class SQLServer2005ConsumerThread extends SQLServerConsumerThread {

	protected SQLServer2005ConsumerThread(String sessionId,
			IConfiguration configuration,
			Collection<IDataReceiver> receivers,
			ConsumerDataManager consumerDataManager, ICollectSQL collectSQL,
			IConsumerThreadCallback callback) {
		super(sessionId, configuration, receivers, consumerDataManager,
				collectSQL, callback);
	}

	@Override
	protected void preprocess (ResultRow resultRow) {
		if (resultRow.getMainTable().getType() == TableType.SESSION) {
			// Handle, start and end are kept in this order because getSqlServerSqlId takes them in
			// this order. The same list is queued for both the SQL_TEXT and the SQL_STAT fetch.
			ArrayList<Object> sqlIdList = new ArrayList<Object>(3);
			sqlIdList.add(resultRow.get(StatisticEnum.SQL_HANDLE));
			sqlIdList.add(resultRow.get(StatisticEnum.SQL_START));
			sqlIdList.add(resultRow.get(StatisticEnum.SQL_END));
			
			Integer sqlId = ConsumerDataManager.getSqlServerSqlId(sqlIdList.get(0), sqlIdList.get(1), sqlIdList.get(2));
			// The listing's add returns true when the id is already present, so the SQL_TEXT fetch
			// is queued only for an id not seen before.
			if (!consumerDataManager.getSqlServerSqlIdListing().add(sqlId)) {
				consumerDataManager.getIdManager().add(TableType.SQL_TEXT, sqlIdList);
			}
			
			// NESTING_LEVEL is cast to Integer and unboxed, so a session row must carry it. A
			// positive level makes the row get a procedure id; zero or less stores null instead.
			if (((Integer) resultRow.get(StatisticEnum.NESTING_LEVEL)).intValue() > 0)
			{
				// The procedure id is the SQL handle's hashCode widened to long. The PROC_TEXT
				// branch below derives DS_PROCEDURE_ID the same way, so session rows and
				// procedure-text rows share the key.
				Long dsProcId = (long) sqlIdList.get(0).hashCode();
				
				// As with the SQL id listing, the PROC_TEXT fetch is queued only for a new id.
				if (!consumerDataManager.getSqlServerProcedureIdListing().add(dsProcId)) {
					consumerDataManager.getIdManager().add(TableType.PROC_TEXT, sqlIdList.get(0));
				}
				
				resultRow.put(StatisticEnum.DS_PROCEDURE_ID, dsProcId);
			}
			else {
				resultRow.put(StatisticEnum.DS_PROCEDURE_ID, null);
			}
			
			// Unlike the text fetches, the statistics fetch is queued for every session row, with
			// no check against a listing here.
			consumerDataManager.getIdManager().add(TableType.SQL_STAT, sqlIdList);
			
			resultRow.put(StatisticEnum.SQL_ID, sqlId);
			resultRow.put(StatisticEnum.KPID, null);
			resultRow.put(StatisticEnum.IO_TIME_TICKS, null);
			
		}
		
		else if (resultRow.getMainTable().getType() == TableType.SQL_TEXT) {
			
			Object sqlHandle = resultRow.get(StatisticEnum.SQL_HANDLE);
			// The SQL id is recomputed with the session branch's formula from this row's own
			// handle, start and end, so text rows match session rows.
			resultRow.put(StatisticEnum.SQL_ID, ConsumerDataManager.getSqlServerSqlId(sqlHandle, resultRow.get(StatisticEnum.SQL_START), resultRow.get(StatisticEnum.SQL_END)));
			if (resultRow.get(StatisticEnum.SQL_TEXT) == null) { // no text available, but the sql handle is present
				String sqlText;
				Object procedureId = resultRow.get(StatisticEnum.PROCEDURE_ID);
				if (procedureId == null) {
					// With no text, a placeholder names the handle, or the database and procedure
					// id when a procedure id is present. Its hash is stored, so rows with the same
					// placeholder share a SQL_HASH_VALUE.
					sqlText = NLS.bind(Messages.UNKNOWN_SQL, sqlHandle);
				}
				else {
					sqlText = NLS.bind(Messages.UNKNOWN_PROCEDURE, resultRow.get(StatisticEnum.DATABASE_ID), procedureId);
				}
				resultRow.put(StatisticEnum.SQL_TEXT, sqlText);
				resultRow.put(StatisticEnum.SQL_HASH_VALUE, sqlText.hashCode());
				resultRow.put(StatisticEnum.SQL_TYPE, "BATCH"); //$NON-NLS-1$
				resultRow.put(StatisticEnum.SUBJECT_HASH_VALUE, null);
				resultRow.put(StatisticEnum.PREDICATE_HASH_VALUE, null);
				resultRow.put(StatisticEnum.REMAINDER_HASH_VALUE, null);
			}
			else {
				// Only rows that carry real text go through addParsedStatistics; placeholder rows
				// get fixed values above instead.
				addParsedStatistics(resultRow);
			}
			
		}
		
		else if (resultRow.getMainTable().getType() == TableType.SQL_STAT) {
			resultRow.put(StatisticEnum.SQL_ID, ConsumerDataManager.getSqlServerSqlId(resultRow.get(StatisticEnum.SQL_HANDLE),resultRow.get(StatisticEnum.SQL_START), resultRow.get(StatisticEnum.SQL_END)));
		}
		
		else if (resultRow.getMainTable().getType() == TableType.PROC_TEXT) {
			Object procedure = resultRow.get(StatisticEnum.PROCEDURE_TEXT);
			if (procedure != null) {
				// The text is trimmed before hashing, so leading or trailing whitespace does not
				// change the hash that keys the procedure-name cache.
				String procedureText = procedure.toString().trim();
				Integer procedureHash = procedureText.hashCode();
				resultRow.put(StatisticEnum.PROCEDURE_HASH_VALUE, procedureHash);
				if (resultRow.get(StatisticEnum.PROCEDURE_NAME) == null) {
					// A name is parsed only when the server returned none; the pair's Boolean flag
					// is dropped here.
					Pair<String, Boolean> parsedProcName = getProcedureName(procedureHash, procedureText);
					resultRow.put(StatisticEnum.PROCEDURE_NAME, parsedProcName.first());
				}
			}
			// This runs even when no procedure text came back, so the row needs a non-null
			// SQL_HANDLE, or hashCode throws.
			resultRow.put(StatisticEnum.DS_PROCEDURE_ID, new Long(resultRow.get(StatisticEnum.SQL_HANDLE).hashCode()));
		}
		
	}

}
