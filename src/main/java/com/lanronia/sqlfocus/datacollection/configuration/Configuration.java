/*
 * Implements IConfiguration for one server type and minimum version. It holds the test SQLs,
 * statistics, artifacts, tables and collect SQLs, along with the init and datasource-time SQL. The
 * constructor creates those collections empty. Each getter returns its live collection, which is
 * the only way to fill them since there are no add methods. Lookups scan linearly and return the
 * first match or null: statistics by enum or by name ignoring case, tables by type or by exact
 * name. filterableStatistics is not created here and stays null until setFilterableStatistics is
 * called.
 */
package com.lanronia.sqlfocus.datacollection.configuration;

import com.lanronia.dbconnection.EnumServerType;
import com.lanronia.dbconnection.ServerVersion;
import com.lanronia.sqlfocus.core.configuration.IArtifact;
import com.lanronia.sqlfocus.core.configuration.ICollectSQL;
import com.lanronia.sqlfocus.core.configuration.IConfiguration;
import com.lanronia.sqlfocus.core.configuration.ITestSQL;
import com.lanronia.sqlfocus.core.statistic.IStatistic;
import com.lanronia.sqlfocus.core.statistic.ITable;
import com.lanronia.sqlfocus.core.statistic.StatisticEnum;
import com.lanronia.sqlfocus.core.statistic.TableType;

import java.util.ArrayList;
import java.util.Collection;

public class Configuration implements IConfiguration {

	private EnumServerType serverType;
	private ServerVersion serverVersion;
	private Collection<ITestSQL> testSQLs;
	private Collection<IStatistic> statistics;
	private Collection<IArtifact> artifacts;
	private Collection<ITable> tables;
	private Collection<ICollectSQL> collectSQLs;
	private String initializationSQL;
	private String datasourceTimeSQL;
	private Collection<IStatistic> filterableStatistics;
	
	public Configuration(EnumServerType serverType,
				       ServerVersion serverVersion, 
				       String initializationSQL,
				       String datasourceTimeSQL) {

		this.serverType   = serverType;
		this.serverVersion  = serverVersion;
		// Each collection starts empty and is returned directly by its getter, so additions made
		// through a getter change this configuration.
		this.testSQLs       = new ArrayList<ITestSQL>();
		this.initializationSQL = initializationSQL;
		this.datasourceTimeSQL = datasourceTimeSQL;
		this.statistics     = new ArrayList<IStatistic>();
		this.artifacts      = new ArrayList<IArtifact>();
		this.tables         = new ArrayList<ITable>();
		this.collectSQLs    = new ArrayList<ICollectSQL>();
	}

	@Override
	public Collection<ITestSQL> getTestSQLs() {
		return this.testSQLs;
	}

	public Collection<IStatistic> getStatistics() {
		return this.statistics;
	}

	public Collection<IArtifact> getArtifacts() {
		return this.artifacts;
	}
	
	public Collection<ITable> getTables() {
		return this.tables;
	}

	@Override
	public EnumServerType getServerType() {
		return this.serverType;
	}

	@Override
	public ServerVersion getMinimumVersion() {
		// Reports the serverVersion given to the constructor.
		return this.serverVersion;
	}

	@Override
	public String getDatasourceTimeSQL() {
		return this.datasourceTimeSQL;
	}

	public String getInitializationSQL() {
		return this.initializationSQL;
	}

	@Override
	public IStatistic getStatistic(StatisticEnum statisticEnum) {

		// Compares enum constants by identity; if several statistics share an enum, the first in
		// iteration order is returned.
		for (IStatistic statistic : this.statistics) {

			if (statistic.getEnum() == statisticEnum) {
				return statistic;
			}
		}
		return null;
	}

	@Override
	public Collection<ICollectSQL> getCollectSQLs() {
		return this.collectSQLs;
	}
	
	public String toString() {
		StringBuilder result = new StringBuilder();
		// Relies on the toString of the type and version, then appends counts, giving text like
		// "<type> <version>[3 statistics] [2 tables]" with no space before the first bracket.
		result.append(this.serverType + " " + this.serverVersion);
		result.append("[" + this.statistics.size() + " statistics]");
		result.append(" [" + this.tables.size() + " tables]");
		return result.toString();
	}

	public Collection<IStatistic> getFilterableStatistics() {
		// Null unless setFilterableStatistics has been called.
		return this.filterableStatistics;
	}

	@Override
	public ITable getTable(TableType table) {
		// Returns the first table of the given type, or null when none matches.
		for (ITable t : tables) {
			if (t.getType() == table) {
				return t;
			}
		}
		return null;
	}
	
	/**
	 * Exact, case-sensitive match on the full name, unlike getStatistic(String).
	 */
	public ITable getTable(String completeName) {
		for (ITable t : tables) {
			if (t.getName().equals(completeName)) {
				return t;
			}
		}
		return null;
	}
	
	public void setFilterableStatistics(Collection<IStatistic> filterableStatistics) {
		this.filterableStatistics = filterableStatistics;
	}
	
	/**
	 * Case-insensitive, so "cpu" finds a statistic named "CPU"; a null name matches nothing and
	 * returns null.
	 */
	public IStatistic getStatistic(String name) {
		for (IStatistic st : this.statistics) {
			if ( st.getName().equalsIgnoreCase(name) ) return st;
		}
		return null;
	}
}
