/*
 * Checks two Sybase 15.0.2 text heartbeats through a recording Statement proxy on a server loaded
 * by ProfileRunner. The SQL text heartbeat appends a marker comment to its first query only. The
 * procedure text heartbeat groups the registered procedure ids by database and sends one query per
 * database, joined with UNION and ordered once at the end. The test then checks that a later call
 * sends nothing more.
 */
package com.lanronia.sqlfocus.datacollection.heartbeat.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanronia.common.datasource.core.support.ETDatasource;
import com.lanronia.dbconnection.EnumServerType;
import com.lanronia.dbconnection.ServerVersion;
import com.lanronia.sqlfocus.core.configuration.ICollectSQL;
import com.lanronia.sqlfocus.core.configuration.IConfiguration;
import com.lanronia.sqlfocus.core.configuration.ServerMode;
import com.lanronia.sqlfocus.core.statistic.TableType;
import com.lanronia.sqlfocus.datacollection.TestHost;
import com.lanronia.sqlfocus.datacollection.collector.ConsumerDataManager;
import com.lanronia.sqlfocus.datacollection.collector.consumer.SybaseProcedureData;
import com.lanronia.sqlfocus.datacollection.configuration.ConfigurationFactory;
import com.lanronia.sqlfocus.standin.ProfileRunner;

import java.lang.reflect.Proxy;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SybaseTextHeartbeatTest {

	private static ICollectSQL collectSQL(IConfiguration conf, TableType type) {
		return conf.getCollectSQLs().stream().filter(c -> c.getMainTable().getType() == type).findFirst().get();
	}

	/** The collector's first SQL-text query is marked; procedure text is asked once, one query per database, joined by UNION. */
	@Test
	public void marksTheFirstTextQueryAndAsksProceduresPerDatabase() throws Exception {
		TestHost.bundle();
		// The configuration is looked up by type and version directly; the datasource has a null
		// URL because queries go through the ProfileRunner connection.
		ServerVersion version = ServerVersion.V15_02;
		IConfiguration conf = ConfigurationFactory.singleton().getConfiguration(EnumServerType.SYBASE, version);
		ConsumerDataManager data = new ConsumerDataManager("1", conf, new ETDatasource("h", EnumServerType.SYBASE, version, null), true);
		Statement server = DriverManager.getConnection(ProfileRunner.loadStandIn("SYBASE", "sybaseHeartbeat")).createStatement();
		List<String> sent = new ArrayList<String>();
		Statement recorder = (Statement) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Statement.class },
				(proxy, method, args) -> {
					sent.add((String) args[0]);
					return method.invoke(server, args);
				});

		SybaseSQLTextHeartbeat text = new SybaseSQLTextHeartbeat(conf, null, null, data, collectSQL(conf, TableType.SQL_TEXT), ServerMode.NORMAL) {
			@Override
			protected Statement getStatement() {
				return recorder;
			}
		};
		// Two identical executes: only the first carries the --##IGNORE_THIS## marker.
		text.executeQuery("SELECT 1");
		text.executeQuery("SELECT 1");
		assertEquals(List.of("SELECT 1 --##IGNORE_THIS##", "SELECT 1"), sent);

		ICollectSQL procedures = collectSQL(conf, TableType.PROC_TEXT);
		SybaseProcedureTextHeartbeat procedure = new SybaseProcedureTextHeartbeat(conf, null, null, data, procedures, ServerMode.NORMAL) {
			@Override
			protected Statement getStatement() {
				return recorder;
			}
		};
		sent.clear();
		String sql = procedures.getCollectionPieces(ServerMode.NORMAL).get(0).getCollectionSQL();
		// Each id holds a procedure number, database id and database name; the fourth repeats the
		// first and must not appear twice.
		data.getIdManager().add(TableType.PROC_TEXT, new SybaseProcedureData(608002166, 5, "hr"));
		data.getIdManager().add(TableType.PROC_TEXT, new SybaseProcedureData(1040003705, 4, "sales"));
		data.getIdManager().add(TableType.PROC_TEXT, new SybaseProcedureData(576002052, 5, "hr"));
		data.getIdManager().add(TableType.PROC_TEXT, new SybaseProcedureData(608002166, 5, "hr"));
		ResultSet rows = procedure.executeQuery(sql);
		assertEquals(1, sent.size());
		// Splitting on the UNION separator gives one query per database. Database 4 (sales) has
		// one id, and database 5 (hr) has its two distinct ids in ascending order.
		String[] queries = sent.get(0).split(" \nUNION \n");
		assertEquals(2, queries.length);
		for (String query : queries) {
			assertTrue(query, query.contains("SELECT 4 AS DATABASE_ID") ? query.contains("FROM sales..syscomments C\nWHERE C.id IN (1040003705)")
					: query.contains("SELECT 5 AS DATABASE_ID") && query.contains("FROM hr..syscomments C\nWHERE C.id IN (576002052, 608002166)"));
		}
		// The ORDER BY closes the whole union, so it is checked on the full text.
		assertTrue(sent.get(0).endsWith("\nORDER BY DATABASE_ID, PROCEDURE_ID, PROCEDURE_COL_ID"));
		int count = 0;
		while (rows.next()) {
			count++;
		}
		// The server returns five text rows in all for the three distinct procedures.
		assertEquals(5, count);
		server.getConnection().close();
		// After the connection is closed, a second call with no new ids returns null and sends no
		// query.
		assertNull(procedure.executeQuery(sql));
		assertEquals(1, sent.size());
	}
}
