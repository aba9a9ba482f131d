package com.lanronia.sqlfocus.datacollection.collector;

import static com.lanronia.sqlfocus.core.statistic.TableType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanronia.sqlfocus.core.configuration.ServerMode;
import com.lanronia.sqlfocus.core.event.StopEvent;
import com.lanronia.sqlfocus.core.statistic.IRecord;
import com.lanronia.sqlfocus.core.statistic.StatisticEnum;
import com.lanronia.sqlfocus.core.statistic.TableType;
import com.lanronia.sqlfocus.datacollection.TestHost;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Oracle collection sessions as the host drives them (job 13): 9.2 and 10.2, NORMAL and CLUSTER, and an 11.2.0.1 server. */
public class OracleCollectionTest {

	/**
	 * A concurrent map because each test removes its entry; entries still here after the tests are
	 * stopped in stop().
	 */
	private static final Map<String, TestHost.Session> RUNS = new ConcurrentHashMap<String, TestHost.Session>();
	/**
	 * SQL ids expected in SQL_TEXT: the 9.2 configuration yields numeric ids and the 10.2
	 * configuration yields 13-character ids.
	 */
	private static final Set<String> TEXTS_9 = Set.of("1111111111", "2222222222", "3333333333", "3444444444", "1555555555");
	private static final Set<String> TEXTS_10 = Set.of("7h35uxf5uhmm1", "a1b2c3d4e5f6g", "c9d8e7f6a5b4c", "f3g4h5j6k7m8n", "d5e6f7g8h9j0k");

	/** Side by side: a session's heartbeats start a second apart. */
	@BeforeClass
	public static void start() throws Exception {
		// Each run name splits into a version and a ServerMode constant name; valueOf throws if
		// the name is not a constant.
		for (String run : new String[] { "9.2 NORMAL", "9.2 CLUSTER", "10.2 NORMAL", "10.2 CLUSTER", "11.2.0.1 NORMAL" }) {
			String[] args = run.split(" ");
			TestHost.Session s = TestHost.session("ORACLE", args[0], ServerMode.valueOf(args[1]));
			s.start(true);
			RUNS.put(run, s);
		}
	}

	@AfterClass
	public static void stop() {
		RUNS.values().forEach(s -> s.collector.receive(new StopEvent()));
	}

	/** Stops the session once every table got records. */
	private static TestHost.Session run(String run, TableType... tables) throws Exception {
		// remove makes each session usable once; a second call with the same name would get null
		// and fail.
		TestHost.Session s = RUNS.remove(run);
		// noneMatch passes only when every listed table has at least one record, waiting up to 30
		// seconds.
		TestHost.await(() -> Arrays.stream(tables).noneMatch(t -> s.receiver.get(t).isEmpty()), 30000);
		s.collector.receive(new StopEvent());
		return s;
	}

	/** Records keyed by the given statistics' values joined with '@'. */
	private static Map<String, Map<StatisticEnum, Object>> by(TestHost.Session s, TableType type, StatisticEnum... key) {
		// A record with SESSION_ID 10 and INSTANCE_ID 1 gets the key "10@1"; a missing value
		// becomes "null", and on equal keys the first record is kept.
		return s.receiver.get(type).stream().map(IRecord::getValues).collect(Collectors.toMap(
				v -> Arrays.stream(key).map(k -> String.valueOf(v.get(k))).collect(Collectors.joining("@")), v -> v, (a, b) -> a));
	}

	/** Session rules, objects, processes and kept SQL texts. */
	private static Map<String, Map<StatisticEnum, Object>> common(TestHost.Session s, Set<String> objects, Set<String> texts) {
		Map<String, Map<StatisticEnum, Object>> sessions = by(s, SESSION, StatisticEnum.SESSION_ID, StatisticEnum.INSTANCE_ID);
		// Sessions 10 and 23 are kept and 12 and 13 are filtered out, on every version and in both
		// modes.
		assertTrue(sessions.containsKey("10@1") && sessions.containsKey("23@1"));
		assertFalse(sessions.containsKey("12@1") || sessions.containsKey("13@1"));
		for (Map<StatisticEnum, Object> v : sessions.values()) {
			assertNotNull(v.get(StatisticEnum.ORIGINAL_WAIT_EVENT));
			// Every kept session has its raw wait event, and its wait class is stored in upper
			// case.
			assertEquals(v.get(StatisticEnum.WAIT_CLASS).toString().toUpperCase(), v.get(StatisticEnum.WAIT_CLASS));
		}
		// Session 16's raw "latch free" wait is refined to the latch name, with class APPLICATION.
		assertEquals("latch free", sessions.get("16@1").get(StatisticEnum.ORIGINAL_WAIT_EVENT));
		assertEquals("cache buffers chains", sessions.get("16@1").get(StatisticEnum.WAIT_EVENT));
		assertEquals("APPLICATION", sessions.get("16@1").get(StatisticEnum.WAIT_CLASS));
		// The object ids must match exactly, so an extra or a missing object fails.
		assertEquals(objects, by(s, OBJECT, StatisticEnum.OBJECT_ID).keySet());
		assertEquals(10, by(s, PROCESS, StatisticEnum.PROCESS_ADDR).get("00000000C0A10010").get(StatisticEnum.SESSION_ID));
		assertEquals(texts, by(s, SQL_TEXT, StatisticEnum.SQL_ID).keySet());
		return sessions;
	}

	/** 10.2: procedure text named and hashed, bind values with the null name as ''. */
	private static void procedures(TestHost.Session s) {
		// Procedures are keyed by DS_PROCEDURE_ID, such as "52001_2" for the package body.
		Map<String, Map<StatisticEnum, Object>> procedures = by(s, PROC_TEXT, StatisticEnum.DS_PROCEDURE_ID);
		Map<StatisticEnum, Object> pkg = procedures.get("52001_2");
		assertEquals("HR_PKG.UPDATE_SALARY", pkg.get(StatisticEnum.PROCEDURE_NAME));
		String text = (String) pkg.get(StatisticEnum.PROCEDURE_TEXT);
		assertTrue(text.startsWith("CREATE OR REPLACE PACKAGE BODY HR_PKG AS\n  PROCEDURE GIVE_RAISE(P_EMPNO NUMBER) IS\n"));
		// The hash is String.hashCode of the whole text as stored, with no trimming, unlike the
		// SQL Server checks.
		assertEquals(text.hashCode(), pkg.get(StatisticEnum.PROCEDURE_HASH_VALUE));
		assertEquals("RAISE_SALARY", procedures.get("52010_1").get(StatisticEnum.PROCEDURE_NAME));
		// The bind variable whose name is null on the server is stored with the empty string as
		// its name.
		assertEquals("", by(s, BIND_VAR, StatisticEnum.SQL_ID).get("a1b2c3d4e5f6g").get(StatisticEnum.VAR_NAME));
	}

	@Test
	public void collects92() throws Exception {
		TestHost.Session s = run("9.2 NORMAL", SESSION, OBJECT, PROCESS, SQL_TEXT, SQL_STAT);
		Map<String, Map<StatisticEnum, Object>> sessions = common(s, Set.of("51001", "51002"), TEXTS_9);
		// On 9.2 session 14 is dropped, and session 15 keeps the full enqueue name, where 10.2
		// reports only "enqueue".
		assertFalse(sessions.containsKey("14@1"));
		assertEquals("enqueue: TX mode 6", sessions.get("15@1").get(StatisticEnum.WAIT_EVENT));
		assertTrue(by(s, SQL_STAT, StatisticEnum.SQL_ID).containsKey("3444444444"));
	}

	@Test
	public void collects92Cluster() throws Exception {
		TestHost.Session s = run("9.2 CLUSTER", SESSION, OBJECT, PROCESS, SQL_TEXT,
				SQL_STAT, EVENT_STAT);
		// In CLUSTER mode a third object, 51003, appears and EVENT_STAT is also collected.
		common(s, Set.of("51001", "51002", "51003"), TEXTS_9);
		cluster(s);
	}

	private static void cluster(TestHost.Session s) {
		// A process on the second instance maps to session 30; "2@48" is instance 2 with 48
		// executions, and the event key is the wait event name @ instance.
		assertEquals(30, by(s, PROCESS, StatisticEnum.PROCESS_ADDR).get("00000000C0B20030").get(StatisticEnum.SESSION_ID));
		assertTrue(by(s, SQL_STAT, StatisticEnum.INSTANCE_ID, StatisticEnum.EXECUTIONS).containsKey("2@48"));
		assertTrue(by(s, EVENT_STAT, StatisticEnum.WAIT_EVENT, StatisticEnum.INSTANCE_ID).containsKey("buffer busy waits@2"));
	}

	@Test
	public void collects102() throws Exception {
		TestHost.Session s = run("10.2 NORMAL", SESSION, OBJECT, PROCESS, SQL_TEXT,
				PROC_TEXT, BIND_VAR);
		Map<String, Map<StatisticEnum, Object>> sessions = common(s, Set.of("51001", "51002"), TEXTS_10);
		assertFalse(sessions.containsKey("14@1"));
		assertEquals("enqueue", sessions.get("15@1").get(StatisticEnum.WAIT_EVENT));
		procedures(s);
		// New connections are tagged module DBO: the collector's own sessions (beside sample 12) show so and are dropped.
		try (Connection c = DriverManager.getConnection(s.url);
				ResultSet r = c.createStatement().executeQuery("SELECT SID FROM V$SESSION WHERE MODULE = 'DBO'")) {
			int n = 0;
			for (; r.next(); n++) {
				assertFalse(sessions.containsKey(r.getInt(1) + "@1"));
			}
			assertTrue("own sessions tagged", n > 1);
		}
	}

	@Test
	public void collects102Cluster() throws Exception {
		TestHost.Session s = run("10.2 CLUSTER", SESSION, OBJECT, PROCESS, SQL_TEXT,
				PROC_TEXT, BIND_VAR, SQL_STAT, EVENT_STAT);
		common(s, Set.of("51001", "51002", "51003"), TEXTS_10);
		procedures(s);
		cluster(s);
		// In CLUSTER mode bind values are kept per SQL id and instance, so the value on instance 2
		// is found under "d5e6f7g8h9j0k@2".
		assertEquals("NEW YORK", by(s, BIND_VAR, StatisticEnum.SQL_ID, StatisticEnum.INSTANCE_ID).get("d5e6f7g8h9j0k@2")
				.get(StatisticEnum.BIND_VALUE));
	}

	/** From 11.2.0.1 the session's version keeps the virtual circuit wait, with the 10.2 configuration. */
	@Test
	public void keepsVirtualCircuitWaitFrom1121() throws Exception {
		// Only SESSION is awaited; session 14 is kept here, while 9.2 and 10.2 drop it.
		TestHost.Session s = run("11.2.0.1 NORMAL", SESSION);
		assertEquals("virtual circuit wait", by(s, SESSION, StatisticEnum.SESSION_ID).get("14").get(StatisticEnum.WAIT_EVENT));
	}
}
