// Stand-in for the host program's API: one statistic (a collected column).
package com.lanronia.sqlfocus.core.statistic;

public interface IStatistic {

	StatisticEnum getEnum();

	String getName();

	DataType getType();
}
