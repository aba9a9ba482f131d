// Stand-in for the host program's API: a record: a table and its values.
package com.lanronia.sqlfocus.core.statistic;

import java.util.LinkedHashMap;
import java.util.Map;

public class Record implements IRecord {

	private final ITable table;
	private final Map<StatisticEnum, Object> values = new LinkedHashMap<StatisticEnum, Object>();

	public Record(ITable table) {
		this.table = table;
	}

	@Override
	public ITable getTable() {
		return table;
	}

	/** The live, modifiable values. */
	@Override
	public Map<StatisticEnum, Object> getValues() {
		return values;
	}

	@Override
	public String toString() {
		return (table == null ? "?" : table.getName()) + values;
	}
}
