/*
 * Gathers the data-collection settings for one DBMS and optional minimum version: init and time
 * SQL, test SQLs, statistics, tables, collect SQLs, a statistic filter and a CDExtends reference.
 * Each add method keeps the first entry for its key and silently ignores later entries with the
 * same key, while each set method replaces a whole map. getId builds its identifier in the same
 * form as CDExtends.toString.
 */
package com.lanronia.sqlfocus.datacollection.configuration;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

/**
 * Required Data Collection Configuration
 */
public class CDConfiguration {

	// Child Elements
	private CDExtends cdextends;
	private String dbms;
	private String minimumVersion;
	private String initSQL;
	private String datasourceTimeSQL;
	/**
	 * Created in the constructor, as is filter, so neither is null until a setter replaces it.
	 */
	private HashMap<String, CDTestSQL> testSQLs;
	private HashMap<String, CDStatistic> statistics = new HashMap<String, CDStatistic>();
	private HashMap<String, CDTable> tables = new HashMap<String, CDTable>();
	private HashMap<String, CDCollectSQL> collectSQLs = new HashMap<String, CDCollectSQL>();
	private CDFilter filter;

	// Constructors

	public CDConfiguration() {
		testSQLs = new HashMap<String, CDTestSQL>();
		filter = new CDFilter();
	}

	public CDExtends getExtends() {
		return cdextends;
	}

	public void setExtends(CDExtends cdextends) {
		this.cdextends = cdextends;
	}

	public String getDbms() {
		return dbms;
	}

	public void setDbms(String dbms) {
		this.dbms = dbms;
	}

	public String getMinimumVersion() {
		return minimumVersion;
	}

	public void setMinimumVersion(String minimumVersion) {
		this.minimumVersion = minimumVersion;
	}

	/**
	 * Appends the version after an underscore only when it is non-empty: dbms "X" with version "9"
	 * gives "X_9", and with a null or "" version gives "X".
	 */
	public String getId() {
		String id = dbms;

		if (StringUtils.isEmpty(getMinimumVersion()) == false)
			id = id + "_" + minimumVersion;

		return id;
	}

	public String getInitSQL() {
		return initSQL;
	}

	public void setInitSQL(String initSQL) {
		this.initSQL = initSQL;
	}

	public String getDatasourceTimeSQL() {
		return datasourceTimeSQL;
	}

	public void setDatasourceTimeSQL(String datasourceTimeSQL) {
		this.datasourceTimeSQL = datasourceTimeSQL;
	}

	public HashMap<String, CDStatistic> getStatistics() {
		return statistics;
	}

	public void setStatistics(HashMap<String, CDStatistic> statistics) {
		this.statistics = statistics;
	}

	/**
	 * Keyed by statistic id; a later statistic with an id already present is dropped, not merged.
	 */
	public void addStatistic(CDStatistic statistic) {

		if (statistics.containsKey(statistic.getId()) == false)
			statistics.put(statistic.getId(), statistic);
	}

	public HashMap<String, CDTable> getTables() {
		return tables;
	}

	public void setTables(HashMap<String, CDTable> tables) {
		this.tables = tables;
	}

	/**
	 * Keyed by table name, so a duplicate name keeps the table added first.
	 */
	public void addTable(CDTable table) {
		if (tables.containsKey(table.getName()) == false)
			tables.put(table.getName(), table);
	}

	public CDFilter getFilter() {
		return filter;
	}

	public void setFilter(CDFilter filter) {
		this.filter = filter;
	}

	public HashMap<String, CDCollectSQL> getCollectSQLs() {
		return collectSQLs;
	}

	public void setCollectSQLs(HashMap<String, CDCollectSQL> collectSQLs) {
		this.collectSQLs = collectSQLs;
	}

	/**
	 * Keys on the first comma-separated table name, so tables "a,b" is stored under "a". A later
	 * entry whose list also starts with "a" is ignored even if its other tables differ.
	 */
	public void addCollectSQL(CDCollectSQL collectSQL) {

		if (collectSQLs.containsKey(collectSQL.getTableTypes()[0]) == false)
			collectSQLs.put(collectSQL.getTableTypes()[0], collectSQL);
	}

	public HashMap<String, CDTestSQL> getTestSQLs() {
		return testSQLs;
	}

	public void setTestSQLs(HashMap<String, CDTestSQL> testSQLs) {
		this.testSQLs = testSQLs;
	}

	public void addTestSQL(CDTestSQL testSQL) {

		if (testSQLs.containsKey(testSQL.getId()) == false)
			testSQLs.put(testSQL.getId(), testSQL);
	}

}
