/*
 * Checks, for Sybase 12.5 and 15.0.2, that session rows on procedure lines are held as pending
 * until the procedure text is processed, and then become rows holding the whole command on each
 * line. Each pass registers its own session id, builds a ConsumerDataManager and
 * SybaseConsumerThread instances directly, and preprocesses three session rows. It then reads the
 * pending PROC_TEXT ids, parses and processes the text, and reads the rows queued under SESSION on
 * 12.5 or under SQL_TEXT on 15.0.2.
 */
package com.lanronia.sqlfocus.datacollection.collector.consumer;

import static org.junit.Assert.assertEquals;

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
import com.lanronia.sqlfocus.datacollection.collector.ResultRow;
import com.lanronia.sqlfocus.datacollection.configuration.ConfigurationFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class SybaseConsumerThreadTest {

	/** Line 4 is indented deeper than line 3 is long; line 5 is the last. */
	private static final String PROCEDURE = "CREATE PROCEDURE p\nAS\n  DELETE FROM t\n                  SELECT b FROM t WHERE c = 2\n    UPDATE t SET b = 3 WHERE c = 4";

	private static SybaseConsumerThread consumer(String id, IConfiguration conf, ConsumerDataManager data, TableType type) {
		for (ICollectSQL collectSQL : conf.getCollectSQLs()) {
			if (collectSQL.getMainTable().getType() == type) {
				// First collect SQL for the table; an IllegalStateException naming the table is
				// thrown when the configuration has none.
				return new SybaseConsumerThread(id, conf, List.of(), data, collectSQL, null);
			}
		}
		throw new IllegalStateException(type.name());
	}

	/** Pending lines of a procedure become rows of the command on each line, queued by version, once the text came. */
	@Test(timeout = 10000)
	public void procedureLinesBecomeRowsOfTheirCommand() throws Exception {
		TestHost.bundle();
		for (String v : new String[] { "12.5", "15.0.2" }) {
			ServerVersion version = new ServerVersion(v);
			// A separate id for each version keeps the two registrations and data managers apart.
			String id = v.equals("12.5") ? "9125" : "9150";
			SQLFocusCorePlugin.getDefault().registerSession(id, version, ServerMode.NORMAL);
			IConfiguration conf = ConfigurationFactory.singleton().getConfiguration(EnumServerType.SYBASE, version);
			ConsumerDataManager data = new ConsumerDataManager(id, conf, new ETDatasource("c", EnumServerType.SYBASE, version, null), true);
			SybaseConsumerThread sessions = consumer(id, conf, data, TableType.SESSION);
			for (int line = 3; line <= 5; line++) {
				ResultRow row = new ResultRow(null);
				row.put(StatisticEnum.SESSION_ID, line);
				row.put(StatisticEnum.SQL_ID, "b");
				row.put(StatisticEnum.PROCEDURE_ID, 7);
				row.put(StatisticEnum.DATABASE_ID, 4);
				row.put(StatisticEnum.DATABASE_NAME, "sales");
				row.put(StatisticEnum.PROCEDURE_NAME, "p");
				row.put(StatisticEnum.PROCEDURE_LINE_NUM, line);
				sessions.preprocess(row);
				// preprocess sets EXECUTION_ID to the SQL id and line joined by ", ", for example
				// "b, 3".
				assertEquals("b, " + line, row.get(StatisticEnum.EXECUTION_ID));
			}
			Set<Object> pending = data.getIdManager().get(TableType.PROC_TEXT);
			data.getIdManager().add(TableType.PROC_TEXT, "registered later"); // not seen by the set read before
			// Three rows of the same procedure and database collapse into one pending
			// SybaseProcedureData(7, 4, "sales").
			assertEquals(Set.of(new SybaseProcedureData(7, 4, "sales")), pending);

			SybaseConsumerThread procedures = consumer(id, conf, data, TableType.PROC_TEXT);
			ResultRow text = new ResultRow(null);
			text.put(StatisticEnum.PROCEDURE_ID, 7);
			text.put(StatisticEnum.DATABASE_ID, 4);
			text.put(StatisticEnum.PROCEDURE_TEXT, PROCEDURE);
			// This usage time is expected on every row made from the text.
			text.put(StatisticEnum.SQL_USAGE_TIME, 5L);
			procedures.parse(text);
			procedures.processProcedureText(List.of(text));

			Map<Object, Object> rows = new HashMap<Object, Object>();
			// The made rows are queued under SESSION on 12.5 and under SQL_TEXT on 15.0.2.
			for (ResultRow row : data.getResultRows(v.equals("12.5") ? TableType.SESSION : TableType.SQL_TEXT)) {
				assertEquals(5L, row.get(StatisticEnum.SQL_USAGE_TIME));
				rows.put(row.get(StatisticEnum.SQL_ID), row.get(StatisticEnum.SQL_TEXT));
			}
			assertEquals(Map.of("b, 3", "DELETE FROM t", "b, 4", "SELECT b FROM t WHERE c = 2", "b, 5",
					"UPDATE t SET b = 3 WHERE c = 4"), rows);
		}
	}
}
