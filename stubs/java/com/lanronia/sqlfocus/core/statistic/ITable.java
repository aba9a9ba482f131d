// Stand-in for the host program's API: a table of statistics.
package com.lanronia.sqlfocus.core.statistic;

import java.util.Collection;
import java.util.List;

public interface ITable {

	String getName();

	TableType getType();

	Collection<IStatistic> getStatistics();

	List<IStatistic> getKeyStatistics();

	List<StatisticEnum> getStatisticEnums();

	/** Null when the table has none. */
	IStatistic getTimeStatistic();
}
