package com.lanronia.sqlfocus.datacollection.collector.consumer;

import static com.lanronia.sqlfocus.datacollection.collector.consumer.Consumers.row;
import static com.lanronia.sqlfocus.core.statistic.StatisticEnum.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanronia.dbconnection.EnumServerType;
import com.lanronia.dbconnection.ServerVersion;
import com.lanronia.sqlfocus.core.statistic.StatisticEnum;
import com.lanronia.sqlfocus.core.statistic.TableType;
import com.lanronia.sqlfocus.datacollection.collector.ConsumerDataManager;
import com.lanronia.sqlfocus.datacollection.collector.IdManager;
import com.lanronia.sqlfocus.datacollection.collector.Messages;
import com.lanronia.sqlfocus.datacollection.collector.ResultRow;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.eclipse.osgi.util.NLS;
import org.junit.Test;

/** Jobs 14 and 15: the SQL Server consumers' rules on rows as the heartbeats build them. */
public class SQLServerConsumerThreadTest {

	/** The consumer of a new session's SESSION rows, as the collector makes it. */
	private static AbstractConsumerThread consumer(String version) throws Exception {
		return Consumers.consumer("SQLSERVER", version, TableType.SESSION);
	}

	private static ResultRow session2000(AbstractConsumerThread c, int sqlId, String procedure, String command, String application) {
		// PROCEDURE_ID is 0 when there is no procedure text, and 7 otherwise.
		return row(c, SESSION_ID, 51, SQL_ID, sqlId, SQL_TEXT, null, SQL_START, 40, EXECUTION_ID, "51_9", DATABASE_ID, 5, DATABASE_NAME,
				"Sales", PROCEDURE_ID, procedure == null ? 0 : 7, PROCEDURE_TEXT, procedure, COMMAND, command, APPLICATION, application);
	}

	@Test
	public void sqlServer2000NamesProceduresAndLabelsMissingText() throws Exception {
		AbstractConsumerThread c = consumer("8.0");
		// Without a name from the parser: the CREATE statement's name, else UNKNOWN; the label then names the procedure id.
		ResultRow trigger = session2000(c, 1, "CREATE TRIGGER dbo.t1 ON t FOR INSERT AS SELECT 1", "INSERT", null);
		assertEquals("dbo.t1", trigger.get(PROCEDURE_NAME));
		assertEquals(NLS.bind(Messages.UNKNOWN_PROCEDURE, "Sales", 7), trigger.get(SQL_TEXT));
		assertEquals(Messages.UNKNOWN, session2000(c, 2, "EXEC dbo.p9", "EXECUTE", null).get(PROCEDURE_NAME));
		// No text outside a procedure: labelled by command, else application, else "?", the label's hash its SQL id.
		String[][] labels = { { "BACKUP", "Agent", "BACKUP" }, { null, "Agent", "Agent" }, { null, null, "?" } };
		// The DS procedure id is kept as a String: database 5 in the high 32 bits and procedure 7
		// in the low ones, 5L << 32 | 7 = 21474836487.
		HashSet<Object> statIds = new HashSet<Object>(Arrays.asList(String.valueOf(5L << 32 | 7)));
		for (int i = 0; i < labels.length; i++) {
			String label = NLS.bind(Messages.UNKNOWN_SQL, labels[i][2]);
			ResultRow none = session2000(c, 3 + i, null, labels[i][0], labels[i][1]);
			assertEquals(label, none.get(SQL_TEXT));
			// Without text, SQL_ID becomes the label's String.hashCode, an Integer.
			assertEquals(label.hashCode(), none.get(SQL_ID));
			statIds.add(label.hashCode());
		}
		// SQL_STAT is asked for the ids the session rows carry: the DS procedure id, the labels' hashes.
		assertEquals(statIds, c.consumerDataManager.getIdManager().getAndClear(TableType.SQL_STAT));
	}

	@Test
	public void sqlServer2005AsksForNewTextsAndProceduresOnce() throws Exception {
		AbstractConsumerThread c = consumer("9.0");
		IdManager<TableType, Object> ids = c.consumerDataManager.getIdManager();
		// Each row is {SQL_HANDLE, SQL_START, SQL_END, NESTING_LEVEL}.
		Object[][] snapshot = { { "0xa", 104, 286, 1 }, { "0xa", 290, -1, 2 }, { "0xb", 0, -1, 0 } };
		// The second pass repeats the same snapshot to show that nothing already asked is asked
		// again.
		for (int n = 0; n < 2; n++) {
			for (Object[] r : snapshot) {
				row(c, SQL_HANDLE, r[0], SQL_START, r[1], SQL_END, r[2], NESTING_LEVEL, r[3]);
			}
			if (n == 0) {
				// SQL texts are keyed by (handle, start, end), so the two statements of "0xa" are
				// asked separately.
				assertEquals(new HashSet<Object>(Arrays.asList(Arrays.asList("0xa", 104, 286), Arrays.asList("0xa", 290, -1),
						Arrays.asList("0xb", 0, -1))), ids.getAndClear(TableType.SQL_TEXT));
				// Only "0xa" is asked for procedure text; its rows have nesting level above 0,
				// while "0xb" is at level 0.
				assertEquals(Collections.singleton("0xa"), ids.getAndClear(TableType.PROC_TEXT));
			} else {
				assertTrue(ids.get(TableType.SQL_TEXT).isEmpty() && ids.get(TableType.PROC_TEXT).isEmpty());
			}
			// SQL_STAT is asked for all 3 statements on every pass, unlike texts and procedures.
			assertEquals(3, ids.getAndClear(TableType.SQL_STAT).size());
		}
	}
}
