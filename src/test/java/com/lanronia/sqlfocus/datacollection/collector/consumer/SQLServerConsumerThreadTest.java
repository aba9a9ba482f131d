package com.lanronia.sqlfocus.datacollection.collector.consumer;

import static com.lanronia.sqlfocus.core.statistic.StatisticEnum.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanronia.common.datasource.core.support.ETDatasource;
import com.lanronia.dbconnection.EnumServerType;
import com.lanronia.dbconnection.ServerVersion;
import com.lanronia.sqlfocus.core.SQLFocusCorePlugin;
import com.lanronia.sqlfocus.core.configuration.ICollectSQL;
import com.lanronia.sqlfocus.core.configuration.IConfiguration;
import com.lanronia.sqlfocus.core.configuration.ServerMode;
import com.lanronia.sqlfocus.core.statistic.StatisticEnum;
import com.lanronia.sqlfocus.core.statistic.TableType;
import com.lanronia.sqlfocus.datacollection.TestHost;
import com.lanronia.sqlfocus.datacollection.collector.ConsumerDataManager;
import com.lanronia.sqlfocus.datacollection.collector.IdManager;
import com.lanronia.sqlfocus.datacollection.collector.Messages;
import com.lanronia.sqlfocus.datacollection.collector.ResultRow;
import com.lanronia.sqlfocus.datacollection.configuration.ConfigurationFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.osgi.util.NLS;
import org.junit.Test;

/** Jobs 14 and 15: the SQL Server consumers' rules on rows as the heartbeats build them. */
public class SQLServerConsumerThreadTest {

	private static final AtomicInteger IDS = new AtomicInteger(660000);

	/** The session's consumer per main table, as the collector makes them, sharing one data manager. */
	private static Map<TableType, AbstractConsumerThread> consumers(String version) throws Exception {
		TestHost.bundle();
		ServerVersion v = new ServerVersion(version);
		String id = String.valueOf(IDS.incrementAndGet());
		SQLFocusCorePlugin.getDefault().registerSession(id, v, ServerMode.NORMAL);
		IConfiguration c = ConfigurationFactory.singleton().getConfiguration(EnumServerType.SQLSERVER, v);
		ConsumerDataManager d = new ConsumerDataManager(id, c, new ETDatasource("ss" + id, EnumServerType.SQLSERVER, v, "jdbc:h2:mem:ss"), true);
		Map<TableType, AbstractConsumerThread> m = new EnumMap<>(TableType.class);
		for (ICollectSQL s : c.getCollectSQLs()) {
			m.put(s.getMainTable().getType(), ConsumerThreadFactory.getConsumerThread(id, c, Collections.emptyList(), d, s, x -> { }));
		}
		return m;
	}

	private static ResultRow row(AbstractConsumerThread c, Object... values) {
		ResultRow row = new ResultRow(c.collectSQL.getTables());
		for (int i = 0; i < values.length; i += 2) {
			row.put((StatisticEnum) values[i], values[i + 1]);
		}
		c.parse(row);
		c.preprocess(row);
		return row;
	}

	private static ResultRow session2000(AbstractConsumerThread c, int sqlId, String procedure, String command, String application) {
		return row(c, SESSION_ID, 51, SQL_ID, sqlId, SQL_TEXT, null, SQL_START, 40, EXECUTION_ID, "51_9", DATABASE_ID, 5, DATABASE_NAME,
				"Sales", PROCEDURE_ID, procedure == null ? 0 : 7, PROCEDURE_TEXT, procedure, COMMAND, command, APPLICATION, application,
				REQUEST_READS, 3L, REQUEST_WRITES, 3L, REQUEST_LOGICAL_READS, 3L, NESTING_LEVEL, 2);
	}

	private static ResultRow session2005(Map<TableType, AbstractConsumerThread> c, String handle, int start, int end, int nesting) {
		return row(c.get(TableType.SESSION), SQL_HANDLE, handle, SQL_START, start, SQL_END, end, NESTING_LEVEL, nesting, KPID, 9, IO_TIME_TICKS, 9L);
	}

	@Test
	public void sqlServer2000NamesProceduresAndLabelsMissingText() throws Exception {
		AbstractConsumerThread c = consumers("8.0").get(TableType.SESSION);
		String dsProcedureId = String.valueOf(5L << 32 | 7);
		String parsed = "CREATE PROCEDURE dbo.p1 AS SELECT 1";
		ResultRow p1 = session2000(c, 1, " " + parsed + "\n", "SELECT", null);
		assertEquals("dbo.p1", p1.get(PROCEDURE_NAME));
		assertEquals(parsed.hashCode(), p1.get(PROCEDURE_HASH_VALUE));
		assertEquals(dsProcedureId, p1.get(SQL_ID));
		assertEquals(NLS.bind(Messages.UNKNOWN_PROCEDURE, "Sales", "dbo.p1"), p1.get(SQL_TEXT));
		assertEquals("51_9_40", p1.get(EXECUTION_ID));
		for (StatisticEnum cleared : new StatisticEnum[] { REQUEST_READS, REQUEST_WRITES, REQUEST_LOGICAL_READS, NESTING_LEVEL }) {
			assertTrue(p1.containsKey(cleared));
			assertNull(p1.get(cleared));
		}
		// Without a name from the parser: the CREATE statement's name, else UNKNOWN; the label names the procedure id.
		ResultRow trigger = session2000(c, 2, "CREATE TRIGGER dbo.t1 ON t FOR INSERT AS SELECT 1", "INSERT", null);
		assertEquals("dbo.t1", trigger.get(PROCEDURE_NAME));
		assertEquals(NLS.bind(Messages.UNKNOWN_PROCEDURE, "Sales", 7), trigger.get(SQL_TEXT));
		assertEquals(Messages.UNKNOWN, session2000(c, 3, "EXEC dbo.p9", "EXECUTE", null).get(PROCEDURE_NAME));

		// No text outside a procedure: labelled by command, else application, else "?", the label's hash its SQL id.
		String[][] labels = { { "BACKUP", "Agent", "BACKUP" }, { null, "Agent", "Agent" }, { null, null, "?" } };
		for (int i = 0; i < labels.length; i++) {
			ResultRow none = session2000(c, 4 + i, null, labels[i][0], labels[i][1]);
			String label = NLS.bind(Messages.UNKNOWN_SQL, labels[i][2]);
			assertEquals(label, none.get(SQL_TEXT));
			assertEquals(label.hashCode(), none.get(SQL_ID));
			assertEquals("51_9", none.get(EXECUTION_ID));
		}
		// SQL_STAT is asked for the ids the rows had when registered.
		assertEquals(new HashSet<Object>(Arrays.asList(dsProcedureId, 4, 5, 6)),
				c.consumerDataManager.getIdManager().getAndClear(TableType.SQL_STAT));
	}

	@Test
	public void sqlServer2005RegistersNewIdsOnceAndJoinsProcedureText() throws Exception {
		Map<TableType, AbstractConsumerThread> c = consumers("9.0");
		IdManager<TableType, Object> ids = c.get(TableType.SESSION).consumerDataManager.getIdManager();
		ResultRow s1 = session2005(c, "0xa", 104, 286, 1), s2 = session2005(c, "0xa", 290, -1, 2), s3 = session2005(c, "0xb", 0, -1, 0);
		assertEquals(ConsumerDataManager.getSqlServerSqlId("0xa", 104, 286), s1.get(SQL_ID));
		assertEquals((long) "0xa".hashCode(), s1.get(DS_PROCEDURE_ID));
		assertEquals(s1.get(DS_PROCEDURE_ID), s2.get(DS_PROCEDURE_ID));
		assertTrue(s3.containsKey(DS_PROCEDURE_ID) && s3.containsKey(KPID) && s3.containsKey(IO_TIME_TICKS));
		assertNull(s3.get(DS_PROCEDURE_ID));
		assertNull(s3.get(KPID));
		assertNull(s3.get(IO_TIME_TICKS));
		assertEquals(new HashSet<Object>(Arrays.asList(Arrays.asList("0xa", 104, 286), Arrays.asList("0xa", 290, -1),
				Arrays.asList("0xb", 0, -1))), ids.getAndClear(TableType.SQL_TEXT));
		assertEquals(Collections.singleton("0xa"), ids.getAndClear(TableType.PROC_TEXT));
		assertEquals(3, ids.getAndClear(TableType.SQL_STAT).size());
		// The next snapshot: texts and procedures already asked for are not asked again, statistics are.
		session2005(c, "0xa", 104, 286, 1);
		session2005(c, "0xb", 0, -1, 0);
		assertTrue(ids.get(TableType.SQL_TEXT).isEmpty() && ids.get(TableType.PROC_TEXT).isEmpty());
		assertEquals(2, ids.get(TableType.SQL_STAT).size());

		AbstractConsumerThread text = c.get(TableType.SQL_TEXT);
		ResultRow t1 = row(text, SQL_HANDLE, "0xa", SQL_START, 104, SQL_END, 286, SQL_TEXT, "SELECT a FROM t WHERE b = 1", PROCEDURE_ID, 9,
				DATABASE_ID, 5);
		assertEquals(s1.get(SQL_ID), t1.get(SQL_ID));
		assertEquals("SELECT", t1.get(SQL_TYPE));
		assertEquals("WHERE b = 0", t1.get(PREDICATE_SQL_TEXT));
		ResultRow t2 = row(text, SQL_HANDLE, "0xa", SQL_START, 290, SQL_END, -1, SQL_TEXT, null, PROCEDURE_ID, 9, DATABASE_ID, 5);
		assertEquals(NLS.bind(Messages.UNKNOWN_PROCEDURE, 5, 9), t2.get(SQL_TEXT));
		assertEquals(s2.get(SQL_ID), t2.get(SQL_ID));
		ResultRow t3 = row(text, SQL_HANDLE, "0xb", SQL_START, 0, SQL_END, -1, SQL_TEXT, null, PROCEDURE_ID, null, DATABASE_ID, null);
		assertEquals(NLS.bind(Messages.UNKNOWN_SQL, "0xb"), t3.get(SQL_TEXT));
		assertEquals(((String) t3.get(SQL_TEXT)).hashCode(), t3.get(SQL_HASH_VALUE));

		AbstractConsumerThread proc = c.get(TableType.PROC_TEXT);
		String body = "CREATE PROCEDURE dbo.p AS SELECT 1";
		ResultRow p = row(proc, SQL_HANDLE, "0xa", PROCEDURE_TEXT, body, PROCEDURE_NAME, null);
		assertEquals(s1.get(DS_PROCEDURE_ID), p.get(DS_PROCEDURE_ID));
		assertEquals("dbo.p", p.get(PROCEDURE_NAME));
		assertEquals(body.hashCode(), p.get(PROCEDURE_HASH_VALUE));
		assertEquals("p", row(proc, SQL_HANDLE, "0xc", PROCEDURE_TEXT, body, PROCEDURE_NAME, "p").get(PROCEDURE_NAME));
	}
}
