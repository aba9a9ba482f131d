/*
 * Runs whole Sybase collection sessions through the test host for 12.5 and 15.0.2 and checks the
 * records the receiver ends up holding. run starts a session and polls until enough procedure-line
 * texts have arrived, as counted by lines, then sends a StopEvent. sessions asserts what both
 * versions share: wait lookups, the line-level SQL_ID of session 18, a predicate with its literal
 * blanked, and the text and hash of procedure 1040003705. Each test then adds the expectations
 * that differ by version, such as where batch text lands and whether an unnamed procedure gets a
 * record.
 */
package com.lanronia.sqlfocus.datacollection.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanronia.sqlfocus.core.configuration.ServerMode;
import com.lanronia.sqlfocus.core.event.StopEvent;
import com.lanronia.sqlfocus.core.statistic.IRecord;
import com.lanronia.sqlfocus.core.statistic.StatisticEnum;
import com.lanronia.sqlfocus.core.statistic.TableType;
import com.lanronia.sqlfocus.datacollection.TestHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

/** Sybase 12.5 and 15.0.2 collection sessions driven as the host drives them (job 16). */
public class SybaseCollectionTest {

	/**
	 * Expected texts of single procedure lines, keyed below by "id, line"; they keep the newlines
	 * and indentation the command has inside the procedure source, and both versions must produce
	 * them under the same keys.
	 */
	private static final String SELECT = "SELECT c.name, o.id, o.total\n      FROM customers c, orders o\n     WHERE c.id = o.customer_id\n       AND o.status = @status\n     ORDER BY o.total DESC";
	private static final String LAST = "DELETE FROM order_log WHERE logged < '2008-01-01' AND status = @status";
	private static final String UPDATE = "UPDATE employees\n       SET salary = salary * (100 + @pct) / 100\n     WHERE dept_id = @dept AND active = 1";

	/** Runs the session until the rows of every procedure line (SQL_ID "id, line", text not the batch's) arrived. */
	private static TestHost.Session run(String version, int lines) throws Exception {
		TestHost.Session s = TestHost.session("SYBASE", version, ServerMode.NORMAL);
		s.start(true);
		// The stop event is sent only after at least `lines` line texts were seen, so the
		// assertions that follow do not race the collector.
		TestHost.await(() -> lines(s).size() >= lines, 15000);
		s.collector.receive(new StopEvent());
		return s;
	}

	private static Map<Object, Object> lines(TestHost.Session s) {
		Map<Object, Object> lines = new HashMap<Object, Object>();
		for (Map<StatisticEnum, Object> v : values(s, TableType.SQL_TEXT)) {
			// An entry counts as a procedure line when its SQL_ID carries the ", " separator and
			// its text is not an exec call, which leaves out the batch that invoked the procedure;
			// a repeated SQL_ID keeps the last text put.
			if (v.get(StatisticEnum.SQL_ID).toString().contains(", ") && !v.get(StatisticEnum.SQL_TEXT).toString().startsWith("exec")) {
				lines.put(v.get(StatisticEnum.SQL_ID), v.get(StatisticEnum.SQL_TEXT));
			}
		}
		return lines;
	}

	private static List<Map<StatisticEnum, Object>> values(TestHost.Session s, TableType type) {
		// Flattens the receiver's records of one table into their value maps, in the order the
		// receiver returns them.
		return s.receiver.get(type).stream().map(IRecord::getValues).collect(Collectors.toList());
	}

	/** SESSION records: wait looked up, SQL_USAGE_TIME the snapshot's; the last-line statement's SQL_ID. */
	private static Map<Object, Map<StatisticEnum, Object>> sessions(TestHost.Session s, String waitOf20, String classOf20) {
		for (Map<StatisticEnum, Object> v : values(s, TableType.SESSION)) {
			// Every SESSION record must carry the snapshot's own time as SQL_USAGE_TIME.
			assertEquals(v.get(StatisticEnum.SNAPSHOT_TIME), v.get(StatisticEnum.SQL_USAGE_TIME));
		}
		Map<Object, Map<StatisticEnum, Object>> sessions = s.receiver.by(TableType.SESSION, StatisticEnum.SESSION_ID);
		assertEquals("waiting for a lock", sessions.get(16).get(StatisticEnum.WAIT_EVENT));
		assertEquals("waiting to take a lock", sessions.get(16).get(StatisticEnum.WAIT_CLASS));
		assertEquals(waitOf20, sessions.get(20).get(StatisticEnum.WAIT_EVENT));
		assertEquals(classOf20, sessions.get(20).get(StatisticEnum.WAIT_CLASS));
		assertEquals("18_1507350_5, 12", sessions.get(18).get(StatisticEnum.SQL_ID));
		assertEquals("18_1507350_5, 12", sessions.get(18).get(StatisticEnum.EXECUTION_ID));
		// The predicate of LAST must appear with its string literal emptied and the @status
		// variable left as written.
		assertTrue(values(s, TableType.SQL_PREDICATE).stream()
				.anyMatch(v -> "WHERE logged < '' AND status = @status".equals(v.get(StatisticEnum.PREDICATE_SQL_TEXT))));
		Map<StatisticEnum, Object> proc = s.receiver.by(TableType.PROC_TEXT, StatisticEnum.PROCEDURE_ID).get(1040003705);
		assertEquals("sp_order_report", proc.get(StatisticEnum.PROCEDURE_NAME));
		String text = (String) proc.get(StatisticEnum.PROCEDURE_TEXT);
		// The procedure text is pinned by its exact length of 510 and by one inner line with its
		// indentation; its hash must equal String.hashCode of the trimmed text.
		assertEquals(510, text.length());
		assertTrue(text.contains("\n     ORDER BY o.total DESC\n"));
		assertEquals(text.trim().hashCode(), proc.get(StatisticEnum.PROCEDURE_HASH_VALUE));
		return sessions;
	}

	@Test
	public void collects125WithTextOnTheSessionRows() throws Exception {
		// 12.5 waits for four line entries, because session 20 also runs on a procedure line here.
		TestHost.Session s = run("12.5", 4);
		// On 12.5 the wait of session 20 has no looked-up name, so the expected values are the
		// fallback "wait event 272" and the class "Unknown".
		Map<Object, Map<StatisticEnum, Object>> sessions = sessions(s, "wait event 272", "Unknown");
		// Sessions 21 and 22 give no SESSION record on 12.5, whereas the 15.0.2 test expects both.
		assertFalse(sessions.containsKey(21));
		assertFalse(sessions.containsKey(22));
		// On 12.5 the batch text of 15_1310739_3 keeps two "\n" breaks, while on 15.0.2 the same
		// text is expected on one line.
		assertEquals("SELECT c.name, o.id, o.total FROM customers c, orders o WHERE c.id = o.customer_id \nAND o.status = 'OPEN' AND o.total > 250 \nORDER BY o.total DESC",
				s.receiver.by(TableType.SQL_TEXT, StatisticEnum.SQL_ID).get("15_1310739_3").get(StatisticEnum.SQL_TEXT));
		assertEquals(Map.of("17_1441813_2, 5", SELECT, "18_1507350_5, 12", LAST, "19_1572887_1, 5", UPDATE,
				"20_1638424_1, 3", "DELETE FROM salary_audit WHERE changed < '2000-01-01'"), lines(s));
		Map<StatisticEnum, Object> unnamed = s.receiver.by(TableType.PROC_TEXT, StatisticEnum.PROCEDURE_ID).get(608002166);
		// The unnamed procedure is labelled with 5 shifted into the high 32 bits and OR-ed with
		// the procedure id: 5L << 32 is 21474836480, plus 608002166 gives "UNKNOWN[22082838646]".
		assertEquals("UNKNOWN[" + (5L << 32 | 608002166) + "]", unnamed.get(StatisticEnum.PROCEDURE_NAME));
	}

	@Test
	public void collects1502WithTextOnItsOwn() throws Exception {
		// Only three line entries are awaited, since on 15.0.2 session 20 carries a plain SQL_ID
		// without a line part.
		TestHost.Session s = run("15.0.2", 3);
		Map<Object, Map<StatisticEnum, Object>> sessions = sessions(s, "waiting for lock on ULC", "waiting for internal system event");
		assertEquals("20_1638424_1", sessions.get(20).get(StatisticEnum.SQL_ID));
		Map<Object, Map<StatisticEnum, Object>> texts = s.receiver.by(TableType.SQL_TEXT, StatisticEnum.SQL_ID);
		assertTrue(sessions.containsKey(21) && sessions.containsKey(22));
		// Sessions 21 and 22 are recorded, but their SQL ids must not receive a SQL_TEXT record.
		assertFalse(texts.containsKey("21_1703961_9") || texts.containsKey("22_1769498_4"));
		assertEquals("SELECT c.name, o.id, o.total FROM customers c, orders o WHERE c.id = o.customer_id AND o.status = 'OPEN' AND o.total > 250 ORDER BY o.total DESC",
				texts.get("15_1310739_3").get(StatisticEnum.SQL_TEXT));
		assertEquals(Map.of("17_1441813_2, 5", SELECT, "18_1507350_5, 12", LAST, "19_1572887_1, 5", UPDATE), lines(s));
		// Unlike 12.5, 15.0.2 yields no PROC_TEXT record for the unnamed procedure 608002166.
		assertFalse(s.receiver.by(TableType.PROC_TEXT, StatisticEnum.PROCEDURE_ID).containsKey(608002166));
	}
}
