/*
 * Drives OracleSQLTextHeartbeat and OracleProcedureTextHeartbeat on an Oracle 10.2 test session,
 * each with its Statement overridden to return a recording proxy. The snapshot helper registers
 * ids, takes one snapshot and drains the queued rows. That lets each test check both the rows
 * produced and the exact query texts sent. setUp builds a fresh session, data manager and recorder
 * before every test.
 */
package com.lanronia.sqlfocus.datacollection.heartbeat.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanronia.sqlfocus.core.configuration.ICollectSQL;
import com.lanronia.sqlfocus.core.configuration.IConfiguration;
import com.lanronia.sqlfocus.core.configuration.ServerMode;
import com.lanronia.sqlfocus.core.statistic.StatisticEnum;
import com.lanronia.sqlfocus.core.statistic.TableType;
import com.lanronia.sqlfocus.datacollection.TestHost;
import com.lanronia.sqlfocus.datacollection.collector.ConsumerDataManager;
import com.lanronia.sqlfocus.datacollection.collector.ResultRow;
import com.lanronia.sqlfocus.datacollection.configuration.ConfigurationFactory;

import java.lang.reflect.Proxy;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** The Oracle SQL and procedure text heartbeats (job 13) on a 10.2 stand-in server. */
public class OracleTextHeartbeatTest {

	/**
	 * Query texts in the order sent; JUnit builds a new test instance per test, so each test
	 * starts with an empty list.
	 */
	private final List<String> sent = new ArrayList<String>();
	private IConfiguration conf;
	private ConsumerDataManager data;
	private Statement server;
	private Statement recorder;

	@Before
	public void setUp() throws Exception {
		TestHost.Session s = TestHost.session("ORACLE", "10.2", ServerMode.NORMAL);
		conf = ConfigurationFactory.singleton().getConfiguration(s.datasource);
		data = new ConsumerDataManager(s.sessionId, conf, s.datasource, true);
		server = DriverManager.getConnection(s.url).createStatement();
		// Records args[0] unchanged, with its original whitespace and line breaks, then forwards
		// the call to the real statement.
		recorder = (Statement) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Statement.class },
				(proxy, method, args) -> {
					sent.add((String) args[0]);
					return method.invoke(server, args);
				});
	}

	private ICollectSQL collectSQL(TableType type) {
		return conf.getCollectSQLs().stream().filter(c -> c.getMainTable().getType() == type).findFirst().get();
	}

	/** Registers the ids, takes a snapshot and returns the rows it queued. */
	private List<ResultRow> snapshot(OracleTextHeartbeat heartbeat, TableType type, Object... ids) {
		data.getIdManager().addAll(type, List.of(ids));
		heartbeat.takeSnapshot();
		// Called with an empty list for the type before the loop below, which reads batches until
		// getResultRows returns an empty one.
		data.addResultRows(type, List.of());
		List<ResultRow> rows = new ArrayList<ResultRow>();
		for (List<ResultRow> batch; !(batch = data.getResultRows(type)).isEmpty();) {
			rows.addAll(batch);
		}
		return rows;
	}

	/** One row per SQL id, its first; a missing id is asked again until found, then never again. */
	@Test
	public void sqlTextKeepsTheFirstRowAndRetriesMissingIds() throws Exception {
		OracleSQLTextHeartbeat text = new OracleSQLTextHeartbeat(conf, null, null, data, collectSQL(TableType.SQL_TEXT), ServerMode.NORMAL) {
			@Override
			protected Statement getStatement() {
				return recorder;
			}
		};
		// Child cursors above 0 get a different text. Keeping one row per id therefore means the
		// first child's text must be the one returned.
		server.execute("UPDATE V$SQL SET SQL_FULLTEXT = 'SELECT 2 FROM DUAL' WHERE SQL_ID = '7h35uxf5uhmm1' AND CHILD_NUMBER > 0");
		// One id present on the server, one not yet present, and "0"; the sent query must leave
		// "0" out.
		List<ResultRow> rows = snapshot(text, TableType.SQL_TEXT, "7h35uxf5uhmm1", "zzzzzzzzzzzz9", "0");
		assertEquals(1, rows.size());
		assertEquals("SELECT ENAME, SAL FROM EMP WHERE EMPNO = 7839", rows.get(0).get(StatisticEnum.SQL_TEXT));
		assertFalse(sent.get(0).contains("'0'"));

		// The missing id now exists on the server. Without new registrations the heartbeat must
		// ask for it again within five snapshots, and that retry lists only this id.
		server.execute("INSERT INTO V$SQL VALUES ('zzzzzzzzzzzz9', 999999999, 0, 'SELECT 9 FROM DUAL', 'SELECT 9 FROM DUAL', 1)");
		for (int n = 0; (rows = snapshot(text, TableType.SQL_TEXT)).isEmpty(); n++) {
			assertTrue("not retried", n < 5);
		}
		assertEquals("SELECT 9 FROM DUAL", rows.get(0).get(StatisticEnum.SQL_TEXT));
		assertTrue(sent.get(sent.size() - 1).contains("Q.SQL_ID IN ('zzzzzzzzzzzz9')"));

		int queries = sent.size();
		// Both ids are registered again but were already answered, so five snapshots give no rows
		// and send no query.
		for (int n = 0; n < 5; n++) {
			assertEquals(List.of(), snapshot(text, TableType.SQL_TEXT, "7h35uxf5uhmm1", "zzzzzzzzzzzz9"));
		}
		assertEquals(queries, sent.size());
	}

	/** The source lines are joined in order; a procedure is asked once. */
	@Test
	public void procedureTextJoinsItsChunksOnce() throws Exception {
		OracleProcedureTextHeartbeat procedures = new OracleProcedureTextHeartbeat(conf, null, null, data, collectSQL(TableType.PROC_TEXT),
				ServerMode.NORMAL) {
			@Override
			protected Statement getStatement() {
				return recorder;
			}
		};
		// The id pairs object and subprogram numbers, as the 52001_2 query below shows. The source
		// lines come back joined with their newlines into one PROCEDURE_TEXT.
		List<ResultRow> rows = snapshot(procedures, TableType.PROC_TEXT, "52010_1");
		assertEquals(1, rows.size());
		assertEquals("PROCEDURE RAISE_SALARY(P_DEPTNO NUMBER) IS\nBEGIN\n  FOR R IN (SELECT EMPNO FROM EMP WHERE DEPTNO = P_DEPTNO) LOOP\n"
				+ "    HR_PKG.GIVE_RAISE(R.EMPNO);\n  END LOOP;\nEND RAISE_SALARY;\n", rows.get(0).get(StatisticEnum.PROCEDURE_TEXT));

		// 52010_1 was already fetched, so the second query asks only for 52001_2 and its row is
		// returned.
		rows = snapshot(procedures, TableType.PROC_TEXT, "52010_1", "52001_2");
		assertEquals("52001_2", rows.get(0).get(StatisticEnum.DS_PROCEDURE_ID));
		assertTrue(sent.get(1).contains("( p.OBJECT_ID = 52001 AND p.SUBPROGRAM_ID = 2 ) )") && !sent.get(1).contains("52010"));
	}
}
