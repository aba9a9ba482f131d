/*
 * Exercises ConfigurationFactory's lookup of a configuration by server type and version. Each
 * bundled configuration answers its own version exactly. A later version falls back to the highest
 * configuration not above it. A version below every configuration, or a type with none, raises
 * ConfigurationException with a formatted message. The last test checks how a child configuration
 * merges single values, tables, collect SQLs, inherited statistics and the sorted filter list from
 * its parent.
 */
package com.lanronia.sqlfocus.datacollection.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanronia.common.datasource.core.support.ETDatasource;
import com.lanronia.dbconnection.EnumServerType;
import com.lanronia.dbconnection.ServerVersion;
import com.lanronia.sqlfocus.core.configuration.ConfigurationException;
import com.lanronia.sqlfocus.core.configuration.ICollectSQL;
import com.lanronia.sqlfocus.core.configuration.IConfiguration;
import com.lanronia.sqlfocus.core.configuration.ServerMode;
import com.lanronia.sqlfocus.core.statistic.IStatistic;
import com.lanronia.sqlfocus.core.statistic.StatisticEnum;
import com.lanronia.sqlfocus.core.statistic.TableType;
import com.lanronia.sqlfocus.datacollection.TestHost;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.osgi.util.NLS;
import org.junit.BeforeClass;
import org.junit.Test;

public class ConfigurationFactoryTest {

	@BeforeClass
	public static void startBundle() {
		TestHost.bundle();
	}

	/**
	 * Wraps the version text in ServerVersion so the tests can write versions as plain strings.
	 */
	private static IConfiguration get(EnumServerType type, String version) throws ConfigurationException {
		return ConfigurationFactory.singleton().getConfiguration(type, new ServerVersion(version));
	}

	@Test
	public void everyFileAnswersItsExactVersionAndLaterOnesFallToTheHighestLower() throws Exception {
		// Each pair is a type and a version that has its own configuration; looking it up by
		// exactly that version must give back that minimum version and type.
		String[][] files = { { "ORACLE", "9.2" }, { "ORACLE", "10.2" }, { "SQLSERVER", "8.0" }, { "SQLSERVER", "9.0" },
				{ "SYBASE", "12.5" }, { "SYBASE", "15.0.2" }, { "DB2", "9.7" } };
		for (String[] file : files) {
			EnumServerType type = EnumServerType.get(file[0]);
			assertEquals(new ServerVersion(file[1]), get(type, file[1]).getMinimumVersion());
			assertEquals(type, get(type, file[1]).getServerType());
		}
		assertEquals(new ServerVersion("10.2"), get(EnumServerType.ORACLE, "11.1").getMinimumVersion());
		assertEquals(new ServerVersion("9.2"), get(EnumServerType.ORACLE, "10.1.0.4").getMinimumVersion());
		assertEquals(new ServerVersion("12.5"), get(EnumServerType.SYBASE, "15.0.1").getMinimumVersion());
		assertEquals(new ServerVersion("15.0.2"), get(EnumServerType.SYBASE, "16.0").getMinimumVersion());
	}

	@Test
	public void versionBelowEveryConfigurationAndUnregisteredTypeFail() {
		// 8.1.7 is below 9.2, the lowest ORACLE configuration, so the message names the type and
		// that lowest version.
		try {
			get(EnumServerType.ORACLE, "8.1.7");
			fail();
		} catch (ConfigurationException e) {
			assertEquals(NLS.bind(Messages.MINIMUM_VERSION_REQUIRED, EnumServerType.ORACLE, new ServerVersion("9.2")),
					e.getMessage());
		}
		// MYSQL has no configuration at all, so the failure is the not-registered message rather
		// than the minimum-version one.
		try {
			get(EnumServerType.MYSQL, "8.0");
			fail();
		} catch (ConfigurationException e) {
			assertEquals(NLS.bind(Messages.SERVER_TYPE_NOT_REGISTERED, EnumServerType.MYSQL), e.getMessage());
		}
	}

	@Test
	public void datasourceIsLookedUpByItsServerIdentifier() throws Exception {
		// The datasource's version 9.0.1399 has no configuration of its own and resolves to the
		// SQLSERVER 9.0 one, so type and version are taken from the datasource.
		IConfiguration configuration = ConfigurationFactory.singleton()
				.getConfiguration(new ETDatasource("test", EnumServerType.SQLSERVER, new ServerVersion("9.0.1399"), "jdbc:h2:mem:none"));
		assertEquals(EnumServerType.SQLSERVER, configuration.getServerType());
		assertEquals(new ServerVersion("9.0"), configuration.getMinimumVersion());
	}

	@Test
	public void childInheritsSingleValuesTablesCollectSQLsAndFilterFromItsParent() throws Exception {
		// Cast to Configuration to reach getInitializationSQL and the other single-value accessors
		// used below.
		Configuration parent = (Configuration) get(EnumServerType.ORACLE, "9.2");
		Configuration child = (Configuration) get(EnumServerType.ORACLE, "10.2");

		// single values from the nearest definer
		assertEquals(parent.getInitializationSQL(), child.getInitializationSQL());
		assertEquals(parent.getDatasourceTimeSQL(), child.getDatasourceTimeSQL());

		// the parent's tables and collect SQLs plus the child's own; the child's entry wins
		assertNotNull(child.getTable(TableType.OBJECT));
		assertNotNull(child.getTable(TableType.BIND_VAR));
		// BIND_VAR is absent from the parent, so the child's BIND_VAR table comes from the child's
		// own definition.
		assertEquals(null, parent.getTable(TableType.BIND_VAR));
		Set<TableType> parentTypes = mainTables(parent);
		Set<TableType> childTypes = mainTables(child);
		assertTrue(childTypes.containsAll(parentTypes));
		assertTrue(childTypes.contains(TableType.BIND_VAR) && childTypes.contains(TableType.PROC_TEXT));
		// One collect SQL per distinct main-table type: equal sizes mean a table redefined by the
		// child does not appear twice.
		assertEquals(childTypes.size(), child.getCollectSQLs().size());
		// The child's SESSION collect SQL replaces the parent's; only the child's text mentions
		// SERVICE_NAME.
		assertTrue(sessionSQL(child).contains("SERVICE_NAME"));
		assertTrue(!sessionSQL(parent).contains("SERVICE_NAME"));

		// an inherit table gains the parent table's statistics
		List<StatisticEnum> childSession = child.getTable(TableType.SESSION).getStatisticEnums();
		assertTrue(childSession.containsAll(parent.getTable(TableType.SESSION).getStatisticEnums()));
		assertTrue(childSession.contains(StatisticEnum.SERVICE_NAME));

		// the filter gains the parent's statistics, ordered by name
		List<String> names = new ArrayList<String>();
		for (IStatistic statistic : child.getFilterableStatistics()) {
			names.add(statistic.getName());
		}
		List<String> sorted = new ArrayList<String>(names);
		java.util.Collections.sort(sorted);
		assertEquals(sorted, names);
		// Exactly one more filterable statistic than the parent, the child's SERVICE_NAME, and the
		// list is already in name order as returned.
		assertEquals(parent.getFilterableStatistics().size() + 1, names.size());
		assertTrue(names.contains(child.getStatistic(StatisticEnum.SERVICE_NAME).getName()));
	}

	/**
	 * Gathers the main-table type of every collect SQL so parent and child table sets can be
	 * compared.
	 */
	private static Set<TableType> mainTables(IConfiguration configuration) {
		Set<TableType> types = new HashSet<TableType>();
		for (ICollectSQL collectSQL : configuration.getCollectSQLs()) {
			types.add(collectSQL.getMainTable().getType());
		}
		return types;
	}

	/**
	 * Gives the NORMAL-mode SQL of the first collection piece of the SESSION collect SQL, or null
	 * when the configuration has none.
	 */
	private static String sessionSQL(IConfiguration configuration) {
		for (ICollectSQL collectSQL : configuration.getCollectSQLs()) {
			if (collectSQL.getMainTable().getType() == TableType.SESSION) {
				return collectSQL.getCollectionPieces(ServerMode.NORMAL).get(0).getCollectionSQL();
			}
		}
		return null;
	}
}
