/*
 * Tests rules of the Oracle 10.2 consumer on SESSION and SQL_TEXT rows by queueing batches in a
 * ConsumerDataManager and running the factory's thread for that table on the test thread. setUp
 * builds a host session along with its configuration and data manager. consume queues the rows and
 * calls run; records then reads what reached the receiver, and the id manager shows which ids were
 * registered for follow-up collection. The data manager keeps its state across consume calls
 * within a test, and the second half of each test depends on that.
 */
package com.lanronia.sqlfocus.datacollection.collector.consumer;

import static com.lanronia.sqlfocus.core.statistic.StatisticEnum.*;
import static org.junit.Assert.assertEquals;

import com.lanronia.dboptimizer.core.generic.Pair;
import com.lanronia.sqlfocus.core.configuration.ICollectSQL;
import com.lanronia.sqlfocus.core.configuration.IConfiguration;
import com.lanronia.sqlfocus.core.configuration.ServerMode;
import com.lanronia.sqlfocus.core.statistic.StatisticEnum;
import com.lanronia.sqlfocus.core.statistic.TableType;
import com.lanronia.sqlfocus.datacollection.TestHost;
import com.lanronia.sqlfocus.datacollection.collector.ConsumerDataManager;
import com.lanronia.sqlfocus.datacollection.collector.ResultRow;
import com.lanronia.sqlfocus.datacollection.configuration.ConfigurationFactory;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;

/** Rules of the Oracle consumer (job 13) that a collection run does not pin, on a 10.2 session. */
public class OracleConsumerThreadTest {

	private TestHost.Session s;
	private IConfiguration conf;
	private ConsumerDataManager data;

	@Before
	public void setUp() throws Exception {
		s = TestHost.session("ORACLE", "10.2", ServerMode.NORMAL);
		conf = ConfigurationFactory.singleton().getConfiguration(s.datasource);
		data = new ConsumerDataManager(s.sessionId, conf, s.datasource, true);
	}

	private ICollectSQL collectSQL(TableType type) {
		// First collect SQL whose main table is of this type; get throws NoSuchElementException
		// when none exists.
		return conf.getCollectSQLs().stream().filter(c -> c.getMainTable().getType() == type).findFirst().get();
	}

	/** A row holding every statistic of the table (null unless given). */
	private ResultRow row(TableType type, Object... values) {
		ResultRow row = new ResultRow(collectSQL(type).getTables());
		// Every statistic of the main table is put as null first, so the consumer sees the full
		// key set a query row would have; given values are put afterwards.
		collectSQL(type).getMainTable().getStatisticEnums().forEach(e -> row.put(e, null));
		for (int i = 0; i < values.length; i += 2) {
			row.put((StatisticEnum) values[i], values[i + 1]);
		}
		return row;
	}

	private ResultRow session(int sid, String wait, Object... values) {
		// values is appended after the defaults, and the tests expect its SQL_ID to win: sessions
		// 4 and 5 register "s", not "q4" and "q5".
		return row(TableType.SESSION, Stream.concat(Stream.of(SESSION_ID, sid, WAIT_EVENT, wait,
				SQL_ID, "q" + sid), Stream.of(values)).toArray());
	}

	/** The table's consumer thread, as the factory joins it, drains one batch. */
	private void consume(TableType type, ResultRow... rows) {
		data.addResultRows(type, List.of(rows));
		data.addResultRows(type, List.of());
		// run is called directly rather than started, so the batch is fully consumed before the
		// assertions read the receiver.
		ConsumerThreadFactory.getConsumerThread(s.sessionId, conf, List.of(s.receiver), data, collectSQL(type), c -> {
		}).run();
	}

	private Map<Object, Map<StatisticEnum, Object>> records(TableType type, StatisticEnum key) {
		// When two records share a key, the later one is kept.
		return s.receiver.get(type).stream().map(r -> r.getValues()).collect(Collectors.toMap(v -> v.get(key), v -> v, (a, b) -> b));
	}

	private ResultRow[] batch() {
		// Sessions 1 to 3 are built to be dropped (MODULE "dbo", ACTION "Dbo", a virtual circuit
		// wait); sessions 4 to 8 each exercise one registration rule.
		return new ResultRow[] { session(1, "db file sequential read", MODULE, "dbo", CURRENT_OBJ, 51003, PADDR, "D"),
				session(2, "log file sync", ACTION, "Dbo"),
				session(3, "virtual circuit wait", PADDR, "V", CHILD_NUMBER, 0),
				session(4, "db file sequential read", CURRENT_OBJ, 51001, PADDR, "A", SQL_ID, "s", CHILD_NUMBER, 0),
				session(5, "buffer busy waits", CURRENT_OBJ, 51001, PADDR, "A", SQL_ID, "s", CHILD_NUMBER, 1),
				session(6, "log file sync", CURRENT_OBJ, 51009, PADDR, "B", OBJECT_ID, 52001, SUBPROGRAM_ID, 2),
				session(7, "latch free", P2, 7777L, CURRENT_OBJ, -1),
				session(8, "db file scattered read", CURRENT_OBJ, 0, ENTRY_OBJECT_ID, 52010, ENTRY_SUBPROGRAM_ID, 1) };
	}

	/** DBO (either column, any case) and virtual circuit waits register nothing; objects and PADDRs are asked once. */
	@Test
	public void sessionRowsRegisterWhatTheirWaitsAndIdsNeed() {
		consume(TableType.SESSION, batch());
		Map<Object, Map<StatisticEnum, Object>> sessions = records(TableType.SESSION, SESSION_ID);
		// Only sessions 4 to 8 produce records, so the lower-cased and mixed-case "dbo" and the
		// virtual circuit wait each drop their row.
		assertEquals(Set.of(4, 5, 6, 7, 8), sessions.keySet());
		assertEquals("latch free", sessions.get(7).get(WAIT_EVENT));
		// latch free is expected to fall into the class "OTHER".
		assertEquals("OTHER", sessions.get(7).get(WAIT_CLASS));
		// DS_PROCEDURE_ID joins ENTRY_OBJECT_ID and ENTRY_SUBPROGRAM_ID with "_", so 52010 and 1
		// give "52010_1".
		assertEquals("52010_1", sessions.get(8).get(DS_PROCEDURE_ID));
		// PADDR "A" appears on two sessions but is registered once; "D" and "V" of dropped rows
		// are not registered at all.
		assertEquals(Set.of("A", "B"), data.getIdManager().getAndClear(TableType.PROCESS));
		// Only 51001 is asked for: session 6's 51009 under log file sync, the -1 of session 7 and
		// the 0 of session 8 register no object.
		assertEquals(Set.of(51001), data.getIdManager().getAndClear(TableType.OBJECT));
		assertEquals(Set.of(new Pair<>("s", 0), new Pair<>("s", 1)), data.getIdManager().getAndClear(TableType.BIND_VAR));
		// Procedure ids come both from OBJECT_ID with SUBPROGRAM_ID (session 6) and from the entry
		// pair (session 8).
		assertEquals(Set.of("52001_2", "52010_1"), data.getIdManager().getAndClear(TableType.PROC_TEXT));
		// "s" is shared by sessions 4 and 5 and appears once, next to the default ids of sessions
		// 6 to 8.
		Set<Object> sqlIds = Set.of("s", "q6", "q7", "q8");
		assertEquals(sqlIds, data.getIdManager().getAndClear(TableType.SQL_TEXT));
		assertEquals(sqlIds, data.getIdManager().getAndClear(TableType.SQL_STAT));

		// The same batch again: PADDRs and objects already asked for are not registered twice,
		// while SQL_TEXT ids are registered anew.
		consume(TableType.SESSION, batch());
		assertEquals(Set.of(), data.getIdManager().getAndClear(TableType.PROCESS));
		assertEquals(Set.of(), data.getIdManager().getAndClear(TableType.OBJECT));
		assertEquals(sqlIds, data.getIdManager().getAndClear(TableType.SQL_TEXT));
	}

	/** A marked SQL text gives no record, nor do later rows of its SQL id. */
	@Test
	public void markedTextDropsItsSqlId() {
		// The first text carries the ##IGNORE_THIS## marker comment, so only "t" may yield a
		// record.
		consume(TableType.SQL_TEXT, row(TableType.SQL_TEXT, SQL_ID, "m", SQL_TEXT, "SELECT /* ##IGNORE_THIS## */ 1 FROM DUAL"),
				row(TableType.SQL_TEXT, SQL_ID, "t", SQL_TEXT, "SELECT A FROM T WHERE B = 'x'"));
		assertEquals(Set.of("t"), records(TableType.SQL_TEXT, SQL_ID).keySet());
		// After the marked text, session rows whose SQL_ID is "m" are dropped as well, while those
		// with "t" pass.
		consume(TableType.SESSION, session(1, "log file sync", SQL_ID, "m"), session(2, "log file sync", SQL_ID, "t"));
		assertEquals(Set.of(2), records(TableType.SESSION, SESSION_ID).keySet());
	}
}
