/*
 * Checks the IN clause OracleHeartbeat builds for the SQL_STAT collect SQL from ids registered in
 * the data manager's id manager. It covers Oracle 9.2 and 10.2 in NORMAL and CLUSTER modes. Each
 * heartbeat runs through a dynamic Statement proxy, which records every query with whitespace runs
 * collapsed to one space, then forwards the call to a real statement on the session URL.
 */
package com.lanronia.sqlfocus.datacollection.heartbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanronia.dboptimizer.core.generic.Pair;
import com.lanronia.sqlfocus.core.configuration.IConfiguration;
import com.lanronia.sqlfocus.core.configuration.ServerMode;
import com.lanronia.sqlfocus.core.statistic.StatisticEnum;
import com.lanronia.sqlfocus.core.statistic.TableType;
import com.lanronia.sqlfocus.datacollection.TestHost;
import com.lanronia.sqlfocus.datacollection.collector.ConsumerDataManager;
import com.lanronia.sqlfocus.datacollection.configuration.ConfigurationFactory;

import java.lang.reflect.Proxy;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The Oracle heartbeat's IN clauses (job 13). */
public class OracleHeartbeatTest {

	/**
	 * Shared by all cases of the test, so assertions read its last entry rather than a fixed
	 * index.
	 */
	private final List<String> sent = new ArrayList<String>();
	private ConsumerDataManager data;

	/** A SQL_STAT heartbeat on a fresh stand-in server, its queries recorded. */
	private OracleHeartbeat heartbeat(String version, ServerMode mode) throws Exception {
		TestHost.Session s = TestHost.session("ORACLE", version, mode);
		IConfiguration conf = ConfigurationFactory.singleton().getConfiguration(s.datasource);
		data = new ConsumerDataManager(s.sessionId, conf, s.datasource, true);
		Statement server = DriverManager.getConnection(s.url).createStatement();
		// Records args[0] as the query for each invoked method, so only calls whose first argument
		// is SQL text are expected here.
		Statement recorder = (Statement) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Statement.class },
				(proxy, method, args) -> {
					sent.add(((String) args[0]).replaceAll("\\s+", " "));
					return method.invoke(server, args);
				});
		return new OracleHeartbeat(conf, null, null, data,
				conf.getCollectSQLs().stream().filter(c -> c.getMainTable().getType() == TableType.SQL_STAT).findFirst().get(), mode) {
			@Override
			protected Statement getStatement() {
				return recorder;
			}
		};
	}

	/** Numbers below 10, quoted texts from 10, instance pairs in CLUSTER; a snapshot asks only what was registered since the last. */
	@Test
	public void queriesOnlyTheIdsRegisteredSinceTheLastSnapshot() throws Exception {
		// Each case gives version, mode, registered id and expected clause tail. 9.2 keys on
		// HASH_VALUE, printed as a bare number in NORMAL mode. 10.2 keys on SQL_ID, which is
		// quoted. CLUSTER pairs the quoted id with instance 2 in a tuple IN clause.
		String[][] cases = { { "9.2", "NORMAL", "1111111111", "A.HASH_VALUE IN (1111111111)" },
				{ "9.2", "CLUSTER", "1111111111", "(A.HASH_VALUE, A.INST_ID) IN (('1111111111', 2) )" },
				{ "10.2", "NORMAL", "7h35uxf5uhmm1", "A.SQL_ID IN ('7h35uxf5uhmm1')" },
				{ "10.2", "CLUSTER", "7h35uxf5uhmm1", "(A.SQL_ID, A.INST_ID) IN (('7h35uxf5uhmm1', 2) )" } };
		for (String[] c : cases) {
			ServerMode mode = ServerMode.valueOf(c[1]);
			OracleHeartbeat stats = heartbeat(c[0], mode);
			// In CLUSTER mode the id is registered as a Pair of id and instance 2, matching the
			// tuple form of the clause.
			data.getIdManager().add(TableType.SQL_STAT, mode == ServerMode.CLUSTER ? new Pair<Object, Object>(c[2], 2) : c[2]);
			stats.takeSnapshot();
			assertTrue(sent.get(sent.size() - 1), sent.get(sent.size() - 1).endsWith(c[3]));
			// The instance column of the first row is 2 in CLUSTER mode and 1 otherwise.
			assertEquals(mode == ServerMode.CLUSTER ? 2 : 1, data.getResultRows(TableType.SQL_STAT).get(0).get(StatisticEnum.INSTANCE_ID));
			int queries = sent.size();
			// Nothing was registered since the previous snapshot, so this one must send no query.
			stats.takeSnapshot();
			assertEquals(queries, sent.size());
		}
	}
}
