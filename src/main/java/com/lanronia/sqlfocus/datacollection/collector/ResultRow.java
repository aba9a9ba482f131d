/*
 * Collects one fetched row as values keyed by statistic, tied to a list of tables whose first
 * entry serves as the main table. Callers fill it with put and later turn it into records, either
 * one record for the main table holding every value, or per table a record holding only that
 * table's columns.
 */
package com.lanronia.sqlfocus.datacollection.collector;

import com.lanronia.sqlfocus.core.statistic.IRecord;
import com.lanronia.sqlfocus.core.statistic.IStatistic;
import com.lanronia.sqlfocus.core.statistic.ITable;
import com.lanronia.sqlfocus.core.statistic.Record;
import com.lanronia.sqlfocus.core.statistic.StatisticEnum;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A collection of fetched values from a fields
 * 
 * 
 */

public class ResultRow {

	private Map<StatisticEnum, Object> values = new HashMap<StatisticEnum, Object>();
	private List<ITable> tables;

	public ResultRow(List<ITable> tables) {
		this.tables = tables;
	}

	public ITable getMainTable() {
		return this.tables.get(0);
	}

	public List<ITable> getTables() {
		return this.tables;
	}

	public Object get(StatisticEnum key) {

		return this.values.get(key);
	}

	public void remove(StatisticEnum key) {
		this.values.remove(key);
	}

	public Object put(StatisticEnum key, Object value) {
		return this.values.put(key, value);
	}

	public void clear() {
		this.values.clear();
	}

	public boolean isEmpty() {
		return this.values.isEmpty();
	}

	public boolean containsKey(StatisticEnum key) {
		return this.values.containsKey(key);
	}

	/**
	 * Copies every stored value, including ones that are not columns of the main table, into a new
	 * record for tables.get(0).
	 */
	public IRecord getRecord() {
		IRecord record = new Record(tables.get(0));
		for (Map.Entry<StatisticEnum, Object> entry : this.values.entrySet()) {
			record.getValues().put(entry.getKey(), entry.getValue());
		}
		return record;
	}

	/**
	 * Builds a record only when the row holds every statistic the table declares. A table with a
	 * time statistic always gets its record added to retList; otherwise it is added only when
	 * tableDataManager.add returns false.
	 */
	public void getRecords(List<IRecord> retList, ITable table, TableDataManager tableDataManager) {
		if (this.values.keySet().containsAll(table.getStatisticEnums())) {
			IRecord record = new Record(table);
			for (IStatistic column : table.getStatistics()) {
				record.getValues().put(column.getEnum(), this.values.get(column.getEnum()));
			}
			if (table.getTimeStatistic() != null || !tableDataManager.add(record)) {
				retList.add(record);
			}
		}
	}

	@Override
	public String toString() {
		String result = this.tables.get(0).getName() + "[";

		for (StatisticEnum stat : this.values.keySet()) {
			result += "\n  " + stat + " : " + this.values.get(stat);
		}
		result += " ]";
		return result;
	}

}
