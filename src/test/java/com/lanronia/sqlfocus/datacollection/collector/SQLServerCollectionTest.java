/*
 * Runs one SQL Server 2000 session (version 8.0) and one SQL Server 2005 session (version 9.0).
 * Each runs until its own completion predicate holds for the received records or 20 seconds pass,
 * and StopEvent is sent in any case. The checks then use records keyed through Receiver.by to test
 * cleared columns, ids derived from handles or labels, texts for statements and procedures the
 * server cannot show, and which statements have statistics.
 */
package com.lanronia.sqlfocus.datacollection.collector;

import static com.lanronia.sqlfocus.core.statistic.StatisticEnum.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanronia.sqlfocus.core.configuration.ServerMode;
import com.lanronia.sqlfocus.core.event.StopEvent;
import com.lanronia.sqlfocus.core.statistic.StatisticEnum;
import com.lanronia.sqlfocus.core.statistic.TableType;
import com.lanronia.sqlfocus.datacollection.TestHost;

import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.eclipse.osgi.util.NLS;
import org.junit.Test;

/** Jobs 14 and 15: SQL Server 2000 and 2005 sessions on the stand-in, driven as the host drives them. */
public class SQLServerCollectionTest {

	/** Runs a session until done holds for what was received (bounded). */
	private static TestHost.Receiver run(String version, Predicate<TestHost.Receiver> done) throws Exception {
		TestHost.Session s = TestHost.session("SQLSERVER", version, ServerMode.NORMAL);
		s.start(true);
		// The finally sends StopEvent even when the wait times out, so no session stays running.
		try {
			TestHost.await(() -> done.test(s.receiver), 20000);
		} finally {
			s.collector.receive(new StopEvent());
		}
		return s.receiver;
	}

	private static Set<Object> ids(TestHost.Receiver r, TableType t) {
		// The distinct SQL_ID values of a table; by keeps the first record for each value.
		return r.by(t, SQL_ID).keySet();
	}

	private static void assertNamedAndHashed(Map<StatisticEnum, Object> procedure, String name) {
		assertEquals(name, procedure.get(PROCEDURE_NAME));
		// The hash is taken over the trimmed text, so surrounding whitespace does not change it.
		assertEquals(((String) procedure.get(PROCEDURE_TEXT)).trim().hashCode(), procedure.get(PROCEDURE_HASH_VALUE));
	}

	@Test
	public void sqlServer2000Collection() throws Exception {
		// 5 of the 9 sessions register an id the statistics query finds (usp_Reorder's is its DS procedure id, the
		// three without any text register their label's hash)
		TestHost.Receiver r = run("8.0", x -> !x.get(TableType.PROC_TEXT).isEmpty() && ids(x, TableType.SQL_STAT).size() >= 5);
		Map<Object, Map<StatisticEnum, Object>> ses = r.by(TableType.SESSION, SESSION_ID), txt = r.by(TableType.SQL_TEXT, SQL_ID),
				proc = r.by(TableType.PROC_TEXT, DS_PROCEDURE_ID);
		for (Map<StatisticEnum, Object> s : ses.values()) {
			// containsKey together with a null value means these columns are present but cleared,
			// not left out.
			for (StatisticEnum cleared : new StatisticEnum[] { REQUEST_READS, REQUEST_WRITES, REQUEST_LOGICAL_READS, NESTING_LEVEL }) {
				assertTrue(s.containsKey(cleared) && s.get(cleared) == null);
			}
		}
		// Session 53's execution id ends with "_104".
		assertTrue(((String) ses.get(53).get(EXECUTION_ID)).endsWith("_104"));
		assertNamedAndHashed(proc.get(ses.get(53).get(DS_PROCEDURE_ID)), "dbo.usp_GetOrders");
		assertNamedAndHashed(proc.get(ses.get(55).get(DS_PROCEDURE_ID)), "dbo.trg_ArchiveAudit");

		Map<StatisticEnum, Object> reorder = ses.get(58), backup = ses.get(59);
		// usp_Reorder's SQL_ID is its procedure id as a string, and its text is the
		// UNKNOWN_PROCEDURE label bound to the database and procedure name.
		assertEquals(String.valueOf(reorder.get(DS_PROCEDURE_ID)), reorder.get(SQL_ID));
		assertEquals(NLS.bind(Messages.UNKNOWN_PROCEDURE, "Sales", "dbo.usp_Reorder"), txt.get(reorder.get(SQL_ID)).get(SQL_TEXT));
		String label = NLS.bind(Messages.UNKNOWN_SQL, "BACKUP DATABASE");
		// A statement with no text gets the label as its text and String.hashCode of that label,
		// an Integer, as its SQL_ID.
		assertEquals(label.hashCode(), backup.get(SQL_ID));
		assertEquals(label, txt.get(label.hashCode()).get(SQL_TEXT));

		Set<Object> stats = ids(r, TableType.SQL_STAT);
		// Four sessions have no statistics row, each statistics id is a session's id, and a text
		// has statistics exactly when its SQL_TYPE is not BATCH.
		assertEquals(ses.size() - 4, stats.size());
		assertTrue(ids(r, TableType.SESSION).containsAll(stats));
		for (Map<StatisticEnum, Object> t : txt.values()) {
			assertEquals(!"BATCH".equals(t.get(SQL_TYPE)), stats.contains(t.get(SQL_ID)));
		}
	}

	@Test
	public void sqlServer2005Collection() throws Exception {
		// 4 procedures whose text the server holds; 6 statements it keeps statistics of
		TestHost.Receiver r = run("9.0", x -> !x.get(TableType.SESSION).isEmpty()
				&& ids(x, TableType.SQL_TEXT).containsAll(ids(x, TableType.SESSION)) && x.get(TableType.PROC_TEXT).size() >= 4
				&& ids(x, TableType.SQL_STAT).size() >= 6);
		Map<Object, Map<StatisticEnum, Object>> ses = r.by(TableType.SESSION, SESSION_ID), txt = r.by(TableType.SQL_TEXT, SQL_ID),
				proc = r.by(TableType.PROC_TEXT, DS_PROCEDURE_ID);
		for (Map<StatisticEnum, Object> s : ses.values()) {
			// KPID and IO_TIME_TICKS are present but null, and a session has a procedure id
			// exactly when its nesting level is above zero.
			assertTrue(s.containsKey(KPID) && s.get(KPID) == null && s.containsKey(IO_TIME_TICKS) && s.get(IO_TIME_TICKS) == null);
			assertEquals((Integer) s.get(NESTING_LEVEL) > 0, s.get(DS_PROCEDURE_ID) != null);
		}
		Object adHocId = ses.get(52).get(SQL_ID);
		// The ad hoc statement's SQL_ID is derived from its handle with offsets 0 and -1.
		assertEquals(ConsumerDataManager.getSqlServerSqlId("0x0200000001010101010101010101010101010101", 0, -1), adHocId);
		// The procedure id is String.hashCode of the procedure's handle, widened to long; sessions
		// 53 and 54 run the same procedure and share it.
		assertEquals((long) "0x03000500e9030000020202020202020202020202".hashCode(), ses.get(53).get(DS_PROCEDURE_ID));
		assertEquals(ses.get(53).get(DS_PROCEDURE_ID), ses.get(54).get(DS_PROCEDURE_ID));

		assertEquals("SELECT", txt.get(adHocId).get(SQL_TYPE));
		// The ad hoc text's predicate hash must find a SQL_PREDICATE record.
		assertNotNull(r.by(TableType.SQL_PREDICATE, PREDICATE_HASH_VALUE).get(txt.get(adHocId).get(PREDICATE_HASH_VALUE)));
		// A statement whose text the server does not hold gets UNKNOWN_SQL bound to its handle; an
		// unknown procedure gets UNKNOWN_PROCEDURE bound to two numbers.
		assertEquals(NLS.bind(Messages.UNKNOWN_SQL, "0x0200000006060606060606060606060606060606"),
				txt.get(ses.get(60).get(SQL_ID)).get(SQL_TEXT));
		assertEquals(NLS.bind(Messages.UNKNOWN_PROCEDURE, 5, 1003), txt.get(ses.get(58).get(SQL_ID)).get(SQL_TEXT));

		// On 2005 usp_GetOrders is named without the dbo prefix that the 2000 session shows.
		assertNamedAndHashed(proc.get(ses.get(53).get(DS_PROCEDURE_ID)), "usp_GetOrders");
		assertNamedAndHashed(proc.get(ses.get(56).get(DS_PROCEDURE_ID)), "dbo.usp_ArchiveOrders");
		assertNamedAndHashed(proc.get(ses.get(55).get(DS_PROCEDURE_ID)), "dbo.trg_ArchiveAudit");
		assertTrue(ids(r, TableType.SESSION).containsAll(ids(r, TableType.SQL_STAT)));
	}
}
