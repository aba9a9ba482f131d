/*
 * Describes one collected table: its name, type, time statistic and initialization flag, plus the
 * statistics it holds. addStatistic keeps the statistic list and the enum list in step, in
 * insertion order. Key statistics are kept in a separate list and are not added to either of the
 * other two.
 */
package com.lanronia.sqlfocus.datacollection.statistic;

import com.lanronia.sqlfocus.core.statistic.IStatistic;
import com.lanronia.sqlfocus.core.statistic.ITable;
import com.lanronia.sqlfocus.core.statistic.StatisticEnum;
import com.lanronia.sqlfocus.core.statistic.TableType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Table implements ITable {
	private String name;
	private TableType tableType;
	/**
	 * Every getter below returns the live list rather than a copy. Adding through the returned
	 * list bypasses addStatistic, which leaves statisticEnums out of step with statistics.
	 */
	private Collection<IStatistic> statistics;
	private List<IStatistic> keyStatistics;
	private List<StatisticEnum> statisticEnums;
	private IStatistic timeStatistic;
	private boolean initialization;
	
	public Table(String name, TableType tableType, IStatistic timeStatistic, boolean initialization) {
		this.name = name;
		this.tableType = tableType;
		this.timeStatistic = timeStatistic;
		this.initialization = initialization;
		
		this.statistics = new ArrayList<IStatistic>();
		this.keyStatistics = new ArrayList<IStatistic>();
		this.statisticEnums = new ArrayList<StatisticEnum>();
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public TableType getType() {
		return tableType;
	}
	
	@Override
	public Collection<IStatistic> getStatistics() {
		return statistics;
	}
	
	public void addStatistic(IStatistic stat) {
		// Adding the same statistic twice stores it twice in both lists, since they are plain
		// ArrayLists.
		statistics.add(stat);
		statisticEnums.add(stat.getEnum());
	}
	
	@Override
	public List<IStatistic> getKeyStatistics() {
		return keyStatistics;
	}
	
	@Override
	public List<StatisticEnum> getStatisticEnums() {
		return statisticEnums;
	}
	
	public void addKeyStatistic(IStatistic stat) {
		// Only fills the key list; a statistic that should also be read as an ordinary column
		// needs a separate addStatistic call.
		keyStatistics.add(stat);
	}
	
	@Override
	public IStatistic getTimeStatistic() {
		return timeStatistic;
	}
	
	public boolean isInitialization() {
		return initialization;
	}
	
	@Override
	public String toString() {
		// Counts only regular statistics, for example "waits[4 statistics]"; key statistics are
		// not included.
		return name + "[" + statistics.size() + " statistics]";
	}
}
