// Stand-in for the host program's API: one record of a table.
package com.lanronia.sqlfocus.core.statistic;

import java.util.Map;

public interface IRecord {

	ITable getTable();

	Map<StatisticEnum, Object> getValues();
}
