/*
 * Builds and runs the catalog query that fetches the source text of Sybase stored procedures, then
 * stitches each procedure's text back together from its rows. executeQuery drains the procedure
 * ids queued for PROC_TEXT, groups them by database, and turns the inherited query template into
 * one UNION query ordered by database, procedure and column id. The constructor sets the inherited
 * chunk fields so the base class reads id, chunk number and chunk text from the right statistics.
 * processRow is then fed the ordered rows one at a time and carries the previous chunk number
 * between calls.
 */
package com.lanronia.sqlfocus.datacollection.heartbeat.text;

import com.lanronia.dboptimizer.core.connection.IConnectionPool;
import com.lanronia.dboptimizer.core.generic.Pair;
import com.lanronia.sqlfocus.core.configuration.ICollectSQL;
import com.lanronia.sqlfocus.core.configuration.ServerMode;
import com.lanronia.sqlfocus.core.statistic.IStatisticProvider;
import com.lanronia.sqlfocus.core.statistic.StatisticEnum;
import com.lanronia.sqlfocus.core.statistic.TableType;
import com.lanronia.sqlfocus.datacollection.collector.ConsumerDataManager;
import com.lanronia.sqlfocus.datacollection.collector.ResultRow;
import com.lanronia.sqlfocus.datacollection.collector.consumer.SybaseProcedureData;
import com.lanronia.sqlfocus.datacollection.heartbeat.ISnapshotListener;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class SybaseProcedureTextHeartbeat extends CatalogTextHeartbeat {
	private static final String DB_ID = "[db_id]";
	private static final String DB_NAME = "[db_name]";
	private static final String ORDER_BY = " \nORDER BY DATABASE_ID, PROCEDURE_ID, PROCEDURE_COL_ID";
	private static final String UNION = " \nUNION \n";

	public SybaseProcedureTextHeartbeat(IStatisticProvider statisticProvider, ISnapshotListener snapshotListener,
			IConnectionPool connectionPool, ConsumerDataManager consumerDataManager, 
			ICollectSQL collectSQL, ServerMode serverMode) {		
		super(statisticProvider, snapshotListener, connectionPool, consumerDataManager, collectSQL, serverMode);
		
		chunkID = StatisticEnum.PROCEDURE_ID;
		chunkNumber = StatisticEnum.PROCEDURE_COL_ID;
		chunkText = StatisticEnum.PROCEDURE_TEXT_CHUNK;
		chunkFullText = StatisticEnum.PROCEDURE_TEXT;
	}
	
	@Override
	protected ResultSet executeQuery(String statementStr) throws SQLException {
		try {
			StringBuilder populatedSQL = new StringBuilder();
	
			// getAndClear empties the queue, so each queued procedure is requested once; if this
			// call fails, those ids are not re-queued here.
			Set<Object> objSet = consumerDataManager.getIdManager().getAndClear(TableType.PROC_TEXT);
			// Keys pair the database id with its name because both placeholders must be filled. A
			// TreeSet keeps each database's ids unique and ascending, so ids 9, 5, 9 become "5,
			// 9".
			Map<Pair<Integer, String>, Collection<Integer>> valueMap = new HashMap<Pair<Integer, String>, Collection<Integer>>();
			for (Object obj: objSet) {
				SybaseProcedureData data = (SybaseProcedureData)obj;
				Pair<Integer, String> pair = new Pair<Integer, String>(data.getDBId(), data.getDBName());
				if (valueMap.get(pair) == null) {
					valueMap.put(pair, new TreeSet<Integer>());
				}
				valueMap.get(pair).add(data.getProcId());
			}
			
			for (Map.Entry<Pair<Integer, String>, Collection<Integer>> entry: valueMap.entrySet()) {					
				StringBuilder inClause = new StringBuilder();
				for (Integer procID: entry.getValue()) {
					inClause.append(SEPARATOR);
					inClause.append(procID.toString());
				}
				if (inClause.length() > 0) {
					// Drops the first two characters, the separator written before the first id.
					inClause.delete(0, 2);
				}
				
				// Each database gets its own copy of the template, with the id, the name and the
				// id list filled in.
				String workingSQL = statementStr.replace(DB_ID, Integer.toString(entry.getKey().first())).replace(DB_NAME, entry.getKey().second()).replace(IN_CLAUSE, inClause.toString());
				populatedSQL.append(workingSQL);
				populatedSQL.append(SybaseProcedureTextHeartbeat.UNION);
			}
			
			// Only true when at least one database was added; with nothing queued, the method
			// falls through and returns null.
			if (populatedSQL.length() > SybaseProcedureTextHeartbeat.UNION.length()) {
						
				// Removes the UNION appended after the last per-database query before adding the
				// single ORDER BY.
				populatedSQL.delete(populatedSQL.length() - SybaseProcedureTextHeartbeat.UNION.length(), populatedSQL.length());
				populatedSQL.append(SybaseProcedureTextHeartbeat.ORDER_BY);
				
				if (getStatement() != null) {
					return getStatement().executeQuery(populatedSQL.toString());
				}
			}
		} catch (SQLException sqle) {
			// SQLSTATE 24000 is the standard invalid-cursor-state code. Here the connection is
			// closed and nulled, and the method returns null rather than throwing; every other SQL
			// error is rethrown.
			if ("24000".equals(sqle.getSQLState())) {
				try {
					connection.close();
				} catch (SQLException sqle2) {
					// the connection is discarded either way
				} finally {
					connection = null;
				}
			} else {
				throw sqle;
			}
		}  
		
		return null;   
	}
	
	
    @Override
    protected int processRow(Map<String, ResultRow> chunkedRows, int prevChunkNo, String chunkId, int chunkNo, String chunk) {
           
        // The first row of a procedure starts its text with the formatted chunk and records its
        // chunk number.
        if (!chunkedRows.containsKey(chunkId)) {
           chunkedRows.put(chunkId, getNewResultRow());
           chunkedRows.get(chunkId).put(chunkFullText, String.format(FORMAT, chunk));
           
           prevChunkNo = chunkNo;
        } else if (chunkNo != prevChunkNo) {
           	chunkedRows.get(chunkId).put(chunkFullText, chunkedRows.get(chunkId).get(chunkFullText) + String.format(FORMAT, chunk));
           	prevChunkNo = chunkNo;
		} else {
			chunkedRows.get(chunkId).put(chunkFullText, chunkedRows.get(chunkId).get(chunkFullText)  + chunk);
		}
        
        return prevChunkNo;
    }	
}
