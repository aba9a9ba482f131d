/*
 * Runs the SQL Server heartbeats that HeartbeatFactory builds for SQL_TEXT, PROC_TEXT and SQL_STAT
 * against a test server. It counts, through the server's query statistics, how often each
 * collection query runs. snapshots takes three snapshots with ids registered only before the
 * second, so the query must run exactly once. It then drains the queued rows into a map keyed by
 * one statistic. The test checks which ids yield rows on 9.0 and, for SQL_STAT, on 8.0.
 */
package com.lanronia.sqlfocus.datacollection.heartbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lanronia.dboptimizer.core.connection.ConnectionPool;
import com.lanronia.sqlfocus.core.configuration.ICollectSQL;
import com.lanronia.sqlfocus.core.configuration.IConfiguration;
import com.lanronia.sqlfocus.core.configuration.ServerMode;
import com.lanronia.sqlfocus.core.statistic.StatisticEnum;
import com.lanronia.sqlfocus.core.statistic.TableType;
import com.lanronia.sqlfocus.datacollection.TestHost;
import com.lanronia.sqlfocus.datacollection.collector.ConsumerDataManager;
import com.lanronia.sqlfocus.datacollection.collector.ResultRow;
import com.lanronia.sqlfocus.datacollection.configuration.ConfigurationFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Jobs 14 and 15: the SQL Server heartbeats ask only for the ids registered since their last snapshot. */
public class SQLServerHeartbeatTest {

	/**
	 * Handle strings registered as ids; the test expects AD_HOC and PROCEDURE to be known to the
	 * server and GONE not.
	 */
	private static final String AD_HOC = "0x0200000001010101010101010101010101010101", GONE = "0x0200000006060606060606060606060606060606",
			PROCEDURE = "0x03000500e9030000020202020202020202020202";

	/**
	 * Fails the test with the query text as message whenever a snapshot reports a failure; the
	 * other callbacks do nothing.
	 */
	private static final ISnapshotListener LISTENER = new ISnapshotListener() {
		public void heartbeatFinished(IHeartbeat h) { }

		public void snapshotFailed(IHeartbeat h, String query, Throwable e) {
			throw new AssertionError(query, e);
		}

		public void initSnapshotTaken(IHeartbeat h, List<ResultRow> rows) { }
	};

	/** Three snapshots of the factory's heartbeat for type, the ids registered before the second: only it sends its query. */
	private static Map<Object, ResultRow> snapshots(TestHost.Session s, TableType type, StatisticEnum key, Object... ids) throws Exception {
		IConfiguration c = ConfigurationFactory.singleton().getConfiguration(s.datasource);
		ConsumerDataManager d = new ConsumerDataManager(s.sessionId, c, s.datasource, true);
		ICollectSQL sql = c.getCollectSQLs().stream().filter(x -> x.getMainTable().getType() == type).findFirst().get();
		ConnectionPool pool = new ConnectionPool(s.datasource.getUniqueIdentifier());
		Heartbeat h = (Heartbeat) HeartbeatFactory.getHeartbeat(c, LISTENER, pool, d, sql, ServerMode.NORMAL);
		try (Connection db = DriverManager.getConnection(s.url)) {
			// Turns on per-statement execution counting on this connection so the LIKE query below
			// can count runs of the collection SQL.
			db.createStatement().execute("SET QUERY_STATISTICS TRUE");
			PreparedStatement sent = db.prepareStatement(
					"SELECT COALESCE(SUM(EXECUTION_COUNT), 0) FROM INFORMATION_SCHEMA.QUERY_STATISTICS WHERE SQL_STATEMENT LIKE ?");
			// The [in_clause] placeholder becomes %, so the pattern matches the collection SQL
			// whatever ids were put in its place.
			sent.setString(1, sql.getCollectionPieces(ServerMode.NORMAL).get(0).getCollectionSQL().replace("[in_clause]", "%"));
			for (int i = 0; i < 3; i++) {
				if (i == 1) {
					d.getIdManager().addAll(type, Arrays.asList(ids));
				}
				h.takeSnapshot();
				ResultSet r = sent.executeQuery();
				r.next();
				// The count is cumulative. Snapshot 0, with nothing registered, sends nothing.
				// Snapshot 1 sends the query once. Snapshot 2 has nothing new, so the count stays
				// 1.
				assertEquals(i == 0 ? 0 : 1, r.getInt(1));
			}
		}
		// Closes the heartbeat's pooled connections, then calls addFinalResultRows for the type
		// before the queued batches are read.
		pool.closeAllConnections();
		d.addFinalResultRows(type);
		Map<Object, ResultRow> rows = new HashMap<>();
		// Reads batches until an empty list comes back; a later row with the same key replaces an
		// earlier one.
		for (List<ResultRow> batch; !(batch = d.getResultRows(type)).isEmpty();) {
			batch.forEach(row -> rows.put(row.get(key), row));
		}
		return rows;
	}

	@Test
	public void heartbeatsAskOnlyForRegisteredIds() throws Exception {
		TestHost.Session s = TestHost.session("SQLSERVER", "9.0", ServerMode.NORMAL);
		// Each SQL_TEXT id is a list of handle, start and end; both come back as rows, but GONE's
		// row has no text.
		Map<Object, ResultRow> texts = snapshots(s, TableType.SQL_TEXT, StatisticEnum.SQL_HANDLE, Arrays.asList(AD_HOC, 0, -1),
				Arrays.asList(GONE, 0, -1));
		assertEquals(2, texts.size());
		assertNotNull(texts.get(AD_HOC).get(StatisticEnum.SQL_TEXT));
		assertNull(texts.get(GONE).get(StatisticEnum.SQL_TEXT));
		assertEquals(Collections.singleton(PROCEDURE), snapshots(s, TableType.PROC_TEXT, StatisticEnum.SQL_HANDLE, PROCEDURE).keySet());
		// SQL_STAT rows are keyed by statement start. The two PROCEDURE statements at 104 and 290
		// give rows, and GONE gives none.
		Map<Object, ResultRow> stats = snapshots(s, TableType.SQL_STAT, StatisticEnum.SQL_START, Arrays.asList(PROCEDURE, 104, 286),
				Arrays.asList(PROCEDURE, 290, -1), Arrays.asList(GONE, 0, -1));
		assertEquals(new HashSet<>(Arrays.asList(104, 290)), stats.keySet());

		// 8.0: the registered SQL ids replace [in_clause]
		TestHost.Session s80 = TestHost.session("SQLSERVER", "8.0", ServerMode.NORMAL);
		Object id;
		try (Connection db = DriverManager.getConnection(s80.url)) {
			// On 8.0 the SQL_STAT id is the server's CHECKSUM of handle, start and end, read here
			// for spid 53 so the expected id matches the server's own value.
			ResultSet r = db.createStatement().executeQuery("SELECT CHECKSUM(sql_handle, stmt_start, stmt_end) FROM sysprocesses WHERE spid = 53");
			r.next();
			id = r.getInt(1);
		}
		assertEquals(Collections.singleton(id), snapshots(s80, TableType.SQL_STAT, StatisticEnum.SQL_ID, id, 1).keySet());
	}
}
