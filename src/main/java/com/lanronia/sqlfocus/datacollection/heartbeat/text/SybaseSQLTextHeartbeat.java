/*
 * Fetches batched SQL statement text through the base catalog query and rebuilds each statement
 * from its numbered chunks. On the first query only, a marker comment is appended to the
 * statement. When chunk numbers change, a newline is inserted between chunks for servers older
 * than V15_02; newer servers get nothing between them.
 */
package com.lanronia.sqlfocus.datacollection.heartbeat.text;

import com.lanronia.dbconnection.ServerVersion;
import com.lanronia.dboptimizer.core.connection.IConnectionPool;
import com.lanronia.sqlfocus.core.configuration.ICollectSQL;
import com.lanronia.sqlfocus.core.configuration.ServerMode;
import com.lanronia.sqlfocus.core.statistic.IStatisticProvider;
import com.lanronia.sqlfocus.core.statistic.StatisticEnum;
import com.lanronia.sqlfocus.datacollection.collector.ConsumerDataManager;
import com.lanronia.sqlfocus.datacollection.collector.ResultRow;
import com.lanronia.sqlfocus.datacollection.heartbeat.ISnapshotListener;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public class SybaseSQLTextHeartbeat extends CatalogTextHeartbeat {
    /**
     * Appended as an SQL comment, so the query text changes but not what it selects.
     */
    private static final String IGNORE_THIS = " --##IGNORE_THIS##";
    private boolean isFirstTime = true;
    private String whiteChar;
    
	public SybaseSQLTextHeartbeat(IStatisticProvider statisticProvider, ISnapshotListener snapshotListener,
			IConnectionPool connectionPool, ConsumerDataManager consumerDataManager, 
			ICollectSQL collectSQL, ServerMode serverMode) {		
		super(statisticProvider, snapshotListener, connectionPool, consumerDataManager, collectSQL, serverMode);
		
		chunkID = StatisticEnum.SQL_ID;
		chunkNumber = StatisticEnum.SQL_CHUNK_NUM;
		chunkText = StatisticEnum.SQL_CHUNK;
		chunkFullText = StatisticEnum.SQL_TEXT;
		
		// Chosen once per heartbeat from the configured minimum server version.
		whiteChar = (configuration.getMinimumVersion().compareTo(ServerVersion.V15_02) < 0) ? NL : "";
	}
	

	@Override
	protected ResultSet executeQuery(String statementStr) throws SQLException {
		// Cleared before the call, so the marker is added on the first call only, even if that
		// query throws.
		if (isFirstTime) {
			isFirstTime = false;
			statementStr = statementStr + IGNORE_THIS;
		}
		
		return super.executeQuery(statementStr);
	}
		
	@Override
	protected int processRow(Map<String, ResultRow> chunkedRows, int prevChunkNo, String chunkId, int chunkNo, String chunk) {
	   if (!chunkedRows.containsKey(chunkId)) {
		  // A statement not yet seen is only started at chunk 1. A first row with any other number
		  // is skipped and prevChunkNo is returned unchanged, so later rows of that id are skipped
		  // too.
		  if (chunkNo == 1) {
			   chunkedRows.put(chunkId, getNewResultRow());
			   chunkedRows.get(chunkId).put(chunkFullText, chunk);	
			   prevChunkNo = chunkNo;
		   }
	   } else if (chunkNo != prevChunkNo) {
		   // A chunk number change joins with whiteChar, so chunks "SELECT a" and "FROM t" give
		   // "SELECT a\nFROM t" on pre-15.0.2 servers and "SELECT aFROM t" otherwise.
		   chunkedRows.get(chunkId).put(chunkFullText, chunkedRows.get(chunkId).get(chunkFullText)+ whiteChar + chunk);
		   prevChunkNo = chunkNo;
	   } else {
	       chunkedRows.get(chunkId).put(chunkFullText, chunkedRows.get(chunkId).get(chunkFullText) + chunk);
	   }
	   
	   return prevChunkNo;
	}
}
