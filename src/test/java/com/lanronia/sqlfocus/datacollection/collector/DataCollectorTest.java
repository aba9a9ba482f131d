/*
 * Drives DB2 collection sessions in the host's order: initialize, prepare, receive(StartEvent),
 * then receive(StopEvent). Each test takes fresh sessions from TestHost, and each session has its
 * own server, so plain SQL on that server can break or reconfigure it before or during collection.
 * Results come from three places: the session's recording Receiver (records and end signals per
 * table type), its event list, and the messages the core plug-in keeps per session id. Failures
 * during initialize are expected as SessionException, and some of them also as a single FailEvent.
 */
package com.lanronia.sqlfocus.datacollection.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanronia.common.datasource.core.support.ETDatasource;
import com.lanronia.dbconnection.EnumServerType;
import com.lanronia.dbconnection.ServerVersion;
import com.lanronia.dboptimizer.core.license.TrialLicenseManager;
import com.lanronia.dboptimizer.core.license.Workflow;
import com.lanronia.sqlfocus.core.SQLFocusCorePlugin;
import com.lanronia.sqlfocus.core.common.IDataReceiverCallback;
import com.lanronia.sqlfocus.core.configuration.ServerMode;
import com.lanronia.sqlfocus.core.datastorage.IDataReceiver;
import com.lanronia.sqlfocus.core.event.Event;
import com.lanronia.sqlfocus.core.event.FailEvent;
import com.lanronia.sqlfocus.core.event.MessageEvent;
import com.lanronia.sqlfocus.core.event.StopEvent;
import com.lanronia.sqlfocus.core.messaging.IMessage;
import com.lanronia.sqlfocus.core.messaging.MessageType;
import com.lanronia.sqlfocus.core.session.SessionException;
import com.lanronia.sqlfocus.core.statistic.IRecord;
import com.lanronia.sqlfocus.core.statistic.StatisticEnum;
import com.lanronia.sqlfocus.core.statistic.TableType;
import com.lanronia.sqlfocus.datacollection.TestHost;
import com.lanronia.sqlfocus.datacollection.heartbeat.IHeartbeat;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.eclipse.osgi.util.NLS;
import org.junit.Test;

/** A DB2 collection session driven as the host drives it (jobs 4 to 12). */
public class DataCollectorTest {

	private static final String SNAPSHOT_FAILED = com.lanronia.sqlfocus.datacollection.heartbeat.Messages.Heartbeat_2;
	/**
	 * Holds a pattern with one argument; binding it to "" and trimming gives the fixed text that
	 * every initialization-failure message starts with.
	 */
	private static final String INIT_FAILED = com.lanronia.sqlfocus.datacollection.heartbeat.Messages.Heartbeat_3;

	/**
	 * The table types a DB2 session is expected to end with an empty delivery when it stops,
	 * whether the stop is requested or comes from failed snapshots.
	 */
	private static final EnumSet<TableType> COLLECTED = EnumSet.of(TableType.SESSION, TableType.SQL_TEXT,
			TableType.SQL_SUBJECT, TableType.SQL_PREDICATE, TableType.SQL_REMAINDER);

	/**
	 * Each call makes a new server and a new session id, so SQL that one test runs never affects
	 * another test's session.
	 */
	private static TestHost.Session db2() {
		return TestHost.session("DB2", "9.7", ServerMode.NORMAL);
	}

	/**
	 * Opens a fresh JDBC connection to the session's own server URL, runs one statement and closes
	 * the connection; the statement's result is ignored.
	 */
	private static void sql(TestHost.Session s, String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(s.url)) {
			c.createStatement().execute(sql);
		}
	}

	/**
	 * 15 seconds for every wait in this class, which covers a few snapshot rounds.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		TestHost.await(condition, 15000);
	}

	/** Starts the session and waits for two snapshots of the six applications. */
	private static void start(TestHost.Session s, boolean saveSQL) throws Exception {
		s.start(saveSQL);
		// Uses >= because snapshots keep arriving while the condition is polled.
		await(() -> s.receiver.get(TableType.SESSION).size() >= 12);
	}

	private static Map<Long, IRecord> bySession(List<IRecord> records) {
		// The merge keeps the first record for each session id, so the map has one entry per
		// application; a SESSION_ID that is not a Long throws ClassCastException.
		return records.stream().collect(Collectors.toMap(r -> (Long) r.getValues().get(StatisticEnum.SESSION_ID), r -> r, (a, b) -> a));
	}

	private static List<Object> values(List<IRecord> records, StatisticEnum statistic) {
		// Keeps record order and null values, one entry per record.
		return records.stream().map(r -> r.getValues().get(statistic)).collect(Collectors.toList());
	}

	private static List<IMessage> messages(TestHost.Session s) {
		return SQLFocusCorePlugin.getDefault().getMessages(s.sessionId);
	}

	/**
	 * fail() throws AssertionError, which is not an Exception, so it passes through the catch and
	 * ends the test; otherwise the message of the thrown SessionException is returned.
	 */
	private static String initializeFails(TestHost.Session s) {
		try {
			s.initialize(true);
			fail("no SessionException");
			return null;
		} catch (Exception e) {
			assertTrue(e instanceof SessionException);
			return e.getMessage();
		}
	}

	@Test
	public void initializeRunsTheTestSQLsOfTheConfiguration() throws Exception {
		// A server left as created passes every configured test, so no message is recorded.
		TestHost.Session passing = db2();
		passing.initialize(true);
		assertTrue(messages(passing).isEmpty());
		assertEquals(EnumServerType.DB2, passing.collector.getConfiguration().getServerType());

		TestHost.Session failing = db2();
		// Emptying the application snapshot table makes an ERROR-level test fail, and turning
		// dft_mon_stmt off makes a WARN-level test fail.
		sql(failing, "DELETE FROM SYSIBMADM.SNAPAPPL_INFO");
		sql(failing, "UPDATE SYSIBMADM.DBMCFG SET \"VALUE\" = 'OFF' WHERE NAME = 'dft_mon_stmt'");
		String text = initializeFails(failing);
		List<IMessage> messages = messages(failing);
		// Both failures are recorded, ERROR first then WARN, and the exception carries the text of
		// the first one.
		assertEquals(2, messages.size());
		assertEquals(MessageType.ERROR, messages.get(0).getType());
		assertTrue(messages.get(0).getText().contains("SNAPAPPL_INFO"));
		assertEquals(MessageType.WARN, messages.get(1).getType());
		assertTrue(messages.get(1).getText().contains("DFT_MON_STMT"));
		assertEquals(messages.get(0).getText(), text);

		TestHost.Session warned = db2();
		// A WARN failure on its own still makes initialize throw, but it posts no event, unlike
		// the configuration and connection failures below.
		sql(warned, "UPDATE SYSIBMADM.DBMCFG SET \"VALUE\" = 'OFF' WHERE NAME = 'dft_mon_stmt'");
		assertTrue(initializeFails(warned).contains("DFT_MON_STMT"));
		assertEquals(MessageType.WARN, messages(warned).get(0).getType());
		assertTrue(warned.events.isEmpty());
	}

	@Test
	public void initializeFailuresEndInSessionException() throws Exception {
		TestHost.Session broken = db2();
		// Dropping the table makes the test SQL itself fail, so the message is DataCollector_1
		// followed by further text, and every recorded message is an ERROR with that prefix.
		sql(broken, "DROP TABLE SYSIBMADM.SNAPAPPL_INFO");
		String text = initializeFails(broken);
		assertTrue(text, text.startsWith(Messages.DataCollector_1) && text.length() > Messages.DataCollector_1.length());
		for (IMessage message : messages(broken)) {
			assertEquals(MessageType.ERROR, message.getType());
			assertTrue(message.getText().startsWith(Messages.DataCollector_1));
		}

		// No configuration matches DB2 8.1, so initialize throws NO_CONFIG_FOUND and posts it as
		// the only FailEvent.
		TestHost.Session old = TestHost.session("DB2", "8.1", ServerMode.NORMAL);
		assertEquals(Messages.NO_CONFIG_FOUND, initializeFails(old));
		assertFailed(old, Messages.NO_CONFIG_FOUND);

		TestHost.Session unreachable = db2();
		// Nothing listens on port 1, so the connection fails; the session's collector is
		// initialized with this datasource instead of the session's own.
		ETDatasource nowhere = new ETDatasource("nowhere", EnumServerType.DB2, new ServerVersion("9.7"),
				"jdbc:h2:tcp://localhost:1/nowhere");
		ETDatasource.register(nowhere);
		try {
			unreachable.collector.initialize(nowhere, ServerMode.NORMAL, unreachable.sessionId, true);
			fail("no SessionException");
		} catch (SessionException e) {
			assertEquals(Messages.TARGET_UNREACHABLE, e.getMessage());
		}
		assertFailed(unreachable, Messages.TARGET_UNREACHABLE);
	}

	/**
	 * Requires exactly one event, and that event must be a FailEvent with the given message; any
	 * other event type fails the cast with ClassCastException.
	 */
	private static void assertFailed(TestHost.Session s, String message) {
		assertEquals(1, s.events.size());
		assertEquals(message, ((FailEvent) s.events.get(0)).getMessage());
		assertFalse(s.collector.isRunning());
	}

	@Test
	public void prepareDeliversTheInitializationRecordsAndReturnsOnceAcknowledged() throws Exception {
		TestHost.Session s = db2();
		// The recording receiver is replaced by one that records only deliveries with a callback
		// and acknowledges each of them from another thread after 300 ms.
		s.collector.removeReceiver(s.receiver);
		AtomicBoolean acknowledged = new AtomicBoolean();
		s.collector.addReceiver(new IDataReceiver() {
			public void receive(List<IRecord> records, TableType table) {
			}

			public void receive(List<IRecord> records, TableType table, IDataReceiverCallback callback) {
				s.receiver.receive(records, table);
				s.receiver.callbacks.add(callback);
				new Thread(() -> {
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
					}
					acknowledged.set(true);
					callback.receive(true, null);
				}).start();
			}
		});
		s.initialize(true);
		s.collector.prepare();
		// prepare must block until the callback is called: if it returned earlier, acknowledged
		// would still be false.
		assertTrue(acknowledged.get());
		List<IRecord> database = s.receiver.get(TableType.DATABASE);
		assertEquals(1, database.size());
		Map<StatisticEnum, Object> values = database.get(0).getValues();
		assertEquals("SALESDB", values.get(StatisticEnum.DATABASE_NAME));
		assertEquals("DB2INST1", values.get(StatisticEnum.INSTANCE_NAME));
		assertEquals(s.sessionId, values.get(StatisticEnum.PROFILE_ID));
		// Exactly one acknowledged delivery is expected, and its callback is the heartbeat, which
		// is not yet running because no StartEvent was sent.
		assertEquals(1, s.receiver.callbacks.size());
		assertTrue(s.receiver.callbacks.get(0) instanceof IHeartbeat);
		assertFalse(((IHeartbeat) s.receiver.callbacks.get(0)).isRunning());

		TestHost.Session broken = db2();
		broken.initialize(true);
		// SNAPDB is dropped after initialize, so the tests pass but prepare's query fails; prepare
		// still returns, delivers nothing and records one ERROR message.
		sql(broken, "DROP TABLE SYSIBMADM.SNAPDB");
		broken.collector.prepare();
		assertTrue(broken.receiver.get(TableType.DATABASE).isEmpty());
		assertEquals(1, messages(broken).size());
		assertEquals(MessageType.ERROR, messages(broken).get(0).getType());
		assertTrue(messages(broken).get(0).getText().startsWith(NLS.bind(INIT_FAILED, "").trim()));
	}

	@Test
	public void startDeliversSessionRecordsWithTheHeartbeatPresets() throws Exception {
		TestHost.Session s = db2();
		start(s, true);
		assertTrue(s.collector.isRunning());
		s.collector.receive(new StopEvent());
		// Every SESSION record carries the values that the heartbeat presets: a positive interval,
		// the session id as profile id, the datasource id, the version and an Integer SQL hash.
		for (IRecord record : s.receiver.get(TableType.SESSION)) {
			Map<StatisticEnum, Object> values = record.getValues();
			assertTrue((Long) values.get(StatisticEnum.TIME_INTERVAL) > 0);
			assertEquals(s.sessionId, values.get(StatisticEnum.PROFILE_ID));
			assertEquals(s.datasource.getUniqueIdentifier(), values.get(StatisticEnum.DS_ID));
			assertEquals("9.7", values.get(StatisticEnum.DS_MILESTONE_VERSION));
			assertTrue(values.get(StatisticEnum.SQL_HASH_VALUE) instanceof Integer);
		}
		// Several snapshots repeat the same applications, so counting distinct session ids gives
		// six.
		assertEquals(6, bySession(s.receiver.get(TableType.SESSION)).size());
	}

	@Test
	public void db2WaitEventsAreTranslatedAndClassed() throws Exception {
		TestHost.Session s = db2();
		start(s, true);
		s.collector.receive(new StopEvent());
		Map<Long, IRecord> sessions = bySession(s.receiver.get(TableType.SESSION));
		// Each row holds an application id, the WAIT_EVENT it is expected to get and the
		// WAIT_CLASS it is expected to get; four of the six applications are checked.
		String[][] waits = { { "101", "UOW Executing", "CPU" }, { "102", "Lock Wait", "Application" },
				{ "103", "UOW Waiting", "Idle" }, { "106", "Commit Active", "Commit" } };
		for (String[] wait : waits) {
			Map<StatisticEnum, Object> values = sessions.get(Long.valueOf(wait[0])).getValues();
			assertEquals(wait[1], values.get(StatisticEnum.WAIT_EVENT));
			assertEquals(wait[2], values.get(StatisticEnum.WAIT_CLASS));
		}
	}

	@Test
	public void sqlTextIsSplitOncePerStatementAndHiddenWithoutSaveSQL() throws Exception {
		TestHost.Session s = db2();
		start(s, true);
		s.collector.receive(new StopEvent());
		// six statements (one without text) over two or more snapshots: each split table once per statement
		List<IRecord> texts = s.receiver.get(TableType.SQL_TEXT);
		assertEquals(6, texts.size());
		// The statement without text gets the UNKNOWN_SQL label bound to its application name.
		assertTrue(values(texts, StatisticEnum.SQL_TEXT).contains(NLS.bind(Messages.UNKNOWN_SQL, "db2bp")));
		assertEquals(3, s.receiver.get(TableType.SQL_SUBJECT).size());
		List<IRecord> predicates = s.receiver.get(TableType.SQL_PREDICATE);
		assertEquals(3, predicates.size());
		// Three predicate records share two distinct hashes, so two statements have the same
		// predicate.
		assertEquals(2, values(predicates, StatisticEnum.PREDICATE_HASH_VALUE).stream().distinct().count());
		assertEquals(2, s.receiver.get(TableType.SQL_REMAINDER).size());

		TestHost.Session hidden = db2();
		start(hidden, false);
		hidden.collector.receive(new StopEvent());
		// With saveSQL false, every SQL_TEXT value is the same placeholder and the three tables
		// that the text is split into stay empty.
		assertEquals(List.of(TrialLicenseManager.getPlaceholderMessage(Workflow.PROFILE)), values(hidden.receiver.get(TableType.SQL_TEXT),
				StatisticEnum.SQL_TEXT).stream().distinct().collect(Collectors.toList()));
		for (TableType split : EnumSet.of(TableType.SQL_SUBJECT, TableType.SQL_PREDICATE, TableType.SQL_REMAINDER)) {
			assertTrue(hidden.receiver.get(split).isEmpty());
		}
	}

	@Test(timeout = 30000)
	public void stopEndsTheSessionAndSignalsTheEndOfEveryTable() throws Exception {
		TestHost.Session s = db2();
		start(s, true);
		s.collector.receive(new StopEvent());
		assertFalse(s.collector.isRunning());
		// Each collected table gets exactly one end signal, which is an empty list, so a second
		// stop delivery or a missing one would fail here.
		for (TableType table : COLLECTED) {
			assertEquals(table.name(), Integer.valueOf(1), s.receiver.endSignals.get(table));
		}
		// After the stop the collector no longer reports a server time, and a requested stop posts
		// no event.
		assertEquals(-1, s.collector.getDatasourceTime());
		assertTrue(s.events.isEmpty());
	}

	@Test
	public void datasourceTimeIsTheServerClock() throws Exception {
		TestHost.Session s = db2();
		s.initialize(true);
		// After initialize the collector reads the server's clock, which here runs on this
		// machine, so it must be within 2 seconds of local time.
		assertTrue(Math.abs(s.collector.getDatasourceTime() - System.currentTimeMillis()) < 2000);
		// A collector taken from the factory and never initialized has no server time to report.
		assertEquals(-1, TestHost.collector().getDatasourceTime());
	}

	@Test(timeout = 30000)
	public void removedReceiverGetsNothingMore() throws Exception {
		TestHost.Session s = db2();
		TestHost.Receiver other = new TestHost.Receiver();
		// The collector must ignore the null and the second add of the receiver that the Session
		// constructor already added, leaving two receivers.
		s.collector.addReceiver(null);
		s.collector.addReceiver(s.receiver);
		s.collector.addReceiver(other);
		assertEquals(2, s.collector.getReceivers().size());
		start(s, true);
		s.collector.removeReceiver(other);
		int received = other.get(TableType.SESSION).size();
		int before = s.receiver.get(TableType.SESSION).size();
		// Waiting for more than six further SESSION records means at least one full snapshot was
		// delivered after the removal.
		await(() -> s.receiver.get(TableType.SESSION).size() > before + 6);
		s.collector.receive(new StopEvent());
		// The removed receiver's count stays where it was, and it gets no end signal at the stop.
		assertEquals(received, other.get(TableType.SESSION).size());
		assertTrue(other.endSignals.isEmpty());
	}

	@Test(timeout = 30000)
	public void failedSnapshotsSendMessagesAndTheFifthFails() throws Exception {
		TestHost.Session s = db2();
		start(s, true);
		// Dropping the table while the session runs makes every later snapshot fail.
		sql(s, "DROP TABLE SYSIBMADM.SNAPAPPL_INFO");
		await(() -> s.events.stream().anyMatch(e -> e instanceof FailEvent));
		List<Event> events = s.events;
		// Events 0 to 4 are MessageEvents and event 5 is the FailEvent, all carrying the
		// snapshot-failed text.
		for (int i = 0; i < 5; i++) {
			assertTrue(events.get(i) instanceof MessageEvent);
			assertEquals(SNAPSHOT_FAILED, ((MessageEvent) events.get(i)).getMessage());
		}
		assertEquals(SNAPSHOT_FAILED, ((FailEvent) events.get(5)).getMessage());
		assertFalse(s.collector.isRunning());
		// the session stops by itself: its consumer ends, no further snapshot fails
		await(() -> s.receiver.endSignals.keySet().equals(COLLECTED));
		// No event is added once the end signals arrived; the StopEvent after the session stopped
		// by itself must not throw.
		assertEquals(6, events.size());
		s.collector.receive(new StopEvent());
	}
}
