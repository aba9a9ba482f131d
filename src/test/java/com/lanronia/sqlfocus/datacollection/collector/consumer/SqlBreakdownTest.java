/*
 * Checks how consumer threads split a statement into type, subject, predicate and remainder, each
 * with a String.hashCode, under DB2, SQL Server, Oracle and Sybase configurations. Rows go through
 * Consumers.row, so every assertion sees the result of parse followed by preprocess. The last two
 * tests cover SQL Server 2000 procedure names and labels, and the Sybase path in which pending
 * procedure lines become session rows once the shared data manager has processed the procedure
 * text.
 */
package com.lanronia.sqlfocus.datacollection.collector.consumer;

import static com.lanronia.sqlfocus.datacollection.collector.consumer.Consumers.consumer;
import static com.lanronia.sqlfocus.datacollection.collector.consumer.Consumers.row;
import static org.junit.Assert.assertEquals;

import com.lanronia.sqlfocus.core.statistic.StatisticEnum;
import com.lanronia.sqlfocus.core.statistic.TableType;
import com.lanronia.sqlfocus.datacollection.TestHost;
import com.lanronia.sqlfocus.datacollection.collector.ConsumerDataManager;
import com.lanronia.sqlfocus.datacollection.collector.Messages;
import com.lanronia.sqlfocus.datacollection.collector.ResultRow;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.osgi.util.NLS;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 7 (SQL breakdown): a consumer thread's parse and preprocess on rows as the heartbeat builds them. */
public class SqlBreakdownTest {

	@BeforeClass
	public static void startBundle() {
		// The bundle is started once, before any consumer is built.
		TestHost.bundle();
	}

	private static ResultRow sql(AbstractConsumerThread c, String text) {
		// Every row built here gets SQL_ID "s1", so only the text varies between cases.
		return row(c, StatisticEnum.SQL_TEXT, text, StatisticEnum.SQL_ID, "s1");
	}

	private static void assertSplit(ResultRow row, String type, String subject, String predicate, String remainder) {
		assertEquals(type, row.get(StatisticEnum.SQL_TYPE));
		assertEquals(subject, row.get(StatisticEnum.SUBJECT_SQL_TEXT));
		assertEquals(predicate, row.get(StatisticEnum.PREDICATE_SQL_TEXT));
		assertEquals(remainder, row.get(StatisticEnum.REMAINDER_SQL_TEXT));
		// An absent part must have a null hash as well, not the hash of some default text.
		assertEquals(subject == null ? null : subject.hashCode(), row.get(StatisticEnum.SUBJECT_HASH_VALUE));
		assertEquals(predicate == null ? null : predicate.hashCode(), row.get(StatisticEnum.PREDICATE_HASH_VALUE));
		assertEquals(remainder == null ? null : remainder.hashCode(), row.get(StatisticEnum.REMAINDER_HASH_VALUE));
	}

	@Test
	public void statementsWithWhereSplitIntoSubjectPredicateAndRemainder() throws Exception {
		AbstractConsumerThread db2 = consumer("DB2", "9.7", TableType.SESSION);
		String text = " select a, b from t where (x = 'abc' or y > 12.5) and z in (select c from u where d = 1)\n order by a"
				+ " fetch first 5 rows only ";
		ResultRow select = sql(db2, text);
		// SQL_HASH_VALUE hashes the raw text after trim only, not the normalized form.
		assertEquals(text.trim().hashCode(), select.get(StatisticEnum.SQL_HASH_VALUE));
		// The normalized predicate upper-cases keywords, empties string literals and turns numbers
		// into 0: 'abc' becomes '', while 12.5 and 1 both become 0.
		String predicate = "WHERE (x = '' OR y > 0) AND z IN (SELECT c FROM u WHERE d = 0)";
		// The subject keeps its trailing space before WHERE, and the remainder starts with a space
		// before ORDER BY.
		assertSplit(select, "SELECT", "SELECT a, b FROM t ", predicate, " ORDER BY a FETCH FIRST 5 ROWS ONLY");
		assertSplit(sql(db2, "UPDATE t SET a = 'x' WHERE id = 7"), "UPDATE", "UPDATE t SET a = 'x' ", "WHERE id = 0", null);
		assertSplit(sql(db2, "delete from t where id = 7 and n = 'q'"), "DELETE", "DELETE FROM t ", "WHERE id = 0 AND n = ''", null);
		// Without a WHERE nothing is split, but the type is still set: INSERT here, and SELECT for
		// the GROUP BY query.
		assertSplit(sql(db2, "INSERT INTO t VALUES (1, 'a')"), "INSERT", null, null, null);
		assertSplit(sql(db2, "select count(*) from t group by a"), "SELECT", null, null, null);

		// Literals only: one predicate hash; keyword case and spacing only: one parsed statement.
		ResultRow other = sql(db2, "SELECT a, b FROM t WHERE (x = 'zz' OR y > 3) AND z IN (SELECT c FROM u WHERE d = 42)");
		// Different constants give the same predicate hash, so predicates group regardless of
		// their literals.
		assertEquals(predicate.hashCode(), other.get(StatisticEnum.PREDICATE_HASH_VALUE));
		ResultRow spaced = sql(db2, "SELECT  a,b\n\tFROM t WHERE (x='abc' Or y>12.5)\nAND z IN(SELECT c FROM u WHERE d=1) ORDER  BY a"
				+ " FETCH FIRST 5 ROWS ONLY;");
		// Doubled spaces, tabs, newlines, mixed-case keywords and a trailing semicolon all
		// normalize to the same four parts.
		assertSplit(spaced, "SELECT", "SELECT a, b FROM t ", predicate, " ORDER BY a FETCH FIRST 5 ROWS ONLY");

		// Two statements in one text are not split; a row without text gets the label.
		assertSplit(sql(db2, "SELECT a FROM t WHERE x = 1; SELECT b FROM u WHERE y = 2"), "BATCH", null, null, null);
		ResultRow none = row(db2, StatisticEnum.SQL_TEXT, null, StatisticEnum.SQL_ID, "s9");
		// A null text is replaced by the UNKNOWN_SQL label bound to the row's SQL id.
		assertEquals(NLS.bind(Messages.UNKNOWN_SQL, "s9"), none.get(StatisticEnum.SQL_TEXT));
	}

	@Test
	public void separatorsDoNotHideTheOneStatement() throws Exception {
		AbstractConsumerThread sqlServer = consumer("SQLSERVER", "9.0", TableType.SQL_TEXT);
		// The USE line and the GO separators are skipped, so the single SELECT still splits; the
		// next case has two statements without a separator and becomes BATCH.
		assertSplit(row(sqlServer, StatisticEnum.SQL_TEXT, "USE db1\nGO\nselect a from t where b = 2\nGO\n",
				StatisticEnum.SQL_HANDLE, "h", StatisticEnum.SQL_START, 0, StatisticEnum.SQL_END, -1), "SELECT",
				"SELECT a FROM t ", "WHERE b = 0", null);
		assertSplit(row(sqlServer, StatisticEnum.SQL_TEXT, "select a from t where b = 2\nselect c from u",
				StatisticEnum.SQL_HANDLE, "h", StatisticEnum.SQL_START, 0, StatisticEnum.SQL_END, -1), "BATCH", null, null, null);
		AbstractConsumerThread oracle = consumer("ORACLE", "10.2", TableType.SQL_TEXT);
		// Oracle's "/" terminator is ignored, and the bind variable :b1 stays in the predicate
		// instead of becoming 0.
		assertSplit(sql(oracle, "delete from t where b = :b1\n/\n"), "DELETE", "DELETE FROM t ", "WHERE b = :b1", null);
		AbstractConsumerThread sybase = consumer("SYBASE", "15.0.2", TableType.SQL_TEXT);
		// Sybase accepts lower-case go, and its string literal is emptied just as in the other
		// dialects.
		assertSplit(sql(sybase, "use db1\ngo\nupdate t set a = 1 where b = 'x'"), "UPDATE", "UPDATE t SET a = 1 ", "WHERE b = ''", null);
	}

	@Test
	public void sqlServerProcedureNameFromParserThenPatternThenUnknown() throws Exception {
		AbstractConsumerThread c = consumer("SQLSERVER", "8.0", TableType.SESSION);
		// Each case is text, expected name, expected label argument: a parsed name also labels the
		// text, a CREATE TRIGGER matched by pattern gets its name but is labelled by id 77, and a
		// bare exec gets UNKNOWN.
		String[][] cases = { { "CREATE PROCEDURE dbo.p1 AS\nSELECT a FROM t WHERE b = 1", "dbo.p1", "dbo.p1" },
				{ "create trigger tr1 on t for insert as select 1", "tr1", "77" }, { "exec p2", Messages.UNKNOWN, "77" } };
		for (String[] each : cases) {
			ResultRow r = row(c, StatisticEnum.SESSION_ID, 5, StatisticEnum.PROCEDURE_TEXT, each[0], StatisticEnum.PROCEDURE_NAME,
					null, StatisticEnum.SQL_TEXT, null, StatisticEnum.PROCEDURE_ID, 77, StatisticEnum.DATABASE_ID, 3,
					StatisticEnum.DATABASE_NAME, "db1");
			assertEquals(each[1], r.get(StatisticEnum.PROCEDURE_NAME));
			assertEquals(NLS.bind(Messages.UNKNOWN_PROCEDURE, "db1", each[2]), r.get(StatisticEnum.SQL_TEXT));
		}
	}

	@Test
	public void sybaseProcedureLineLeadsToTheCommandOnIt() throws Exception {
		// One array shared by both consumers makes them use the same ConsumerDataManager.
		ConsumerDataManager[] data = new ConsumerDataManager[1];
		AbstractConsumerThread sessions = consumer("SYBASE", "12.5", TableType.SESSION, data);
		AbstractConsumerThread procedures = consumer("SYBASE", "12.5", TableType.PROC_TEXT, data);
		for (int line = 2; line <= 4; line++) {
			row(sessions, StatisticEnum.SESSION_ID, 5, StatisticEnum.SQL_ID, 40 + line, StatisticEnum.PROCEDURE_ID, 9,
					StatisticEnum.DATABASE_ID, 4, StatisticEnum.DATABASE_NAME, "db1", StatisticEnum.PROCEDURE_NAME, "p1",
					StatisticEnum.PROCEDURE_LINE_NUM, line);
		}
		// Unindented lines: the line rule reads the same whichever line's indentation it adds.
		ResultRow text = new ResultRow(procedures.collectSQL.getTables());
		text.put(StatisticEnum.PROCEDURE_TEXT, "create procedure dbo.p1 as\nselect a from t\nwhere b = 1 and c = 'x'\n"
				+ "update t set a = 2 where b = 3\nreturn");
		text.put(StatisticEnum.PROCEDURE_ID, 9);
		text.put(StatisticEnum.DATABASE_ID, 4);
		procedures.parse(text);
		// Processing the text turns the pending lines into SESSION rows queued in the shared
		// manager, which are then read back and put through the session consumer.
		procedures.processProcedureText(Collections.singletonList(text));
		Map<Object, String> commands = new HashMap<Object, String>();
		for (ResultRow made : data[0].getResultRows(TableType.SESSION)) {
			sessions.parse(made);
			sessions.preprocess(made);
			commands.put(made.get(StatisticEnum.SQL_ID), made.get(StatisticEnum.SQL_TYPE) + ": " + made.get(StatisticEnum.SQL_TEXT));
		}
		String select = "SELECT: select a from t\nwhere b = 1 and c = 'x'";
		assertEquals(Map.of("42, 2", select, "43, 3", select, "44, 4", "UPDATE: update t set a = 2 where b = 3"), commands);
	}
}
