/*
 * Keeps one bounded listing of records per table type, each created up front with capacity 2000,
 * and routes contains and add to the listing for the record's table type. Records are identified
 * by a key built from their table's key statistics.
 */
package com.lanronia.sqlfocus.datacollection.collector;

import com.lanronia.dboptimizer.core.util.ManagedDataListing;
import com.lanronia.sqlfocus.core.statistic.IRecord;
import com.lanronia.sqlfocus.core.statistic.IStatistic;
import com.lanronia.sqlfocus.core.statistic.TableType;

import java.util.HashMap;
import java.util.Map;

public final class TableDataManager {
    private class TableDataList extends ManagedDataListing<IRecord> {

	public TableDataList(int capacity) {
	    super(capacity);
	}

	@Override
	protected Integer getEntryKey(IRecord entry) {
	    // Builds a string from each key statistic in order, e.g. ".SQL_ID_5_" for key SQL_ID with
	    // value 5, and returns its String hashCode. Records with equal key values therefore get
	    // the same key, and different strings may also collide.
	    StringBuilder keyBuffer = new StringBuilder(".");
	    for (IStatistic statistic : entry.getTable().getKeyStatistics()) {
		keyBuffer.append(statistic.getEnum().name() + '_' + entry.getValues().get(statistic.getEnum()) + '_');
	    }
	    return keyBuffer.toString().hashCode();
	}
	
    }

    private static final int DATA_LIST_CAPACITY = 2000;
    private final Map<TableType, TableDataList> dataListMap = new HashMap<TableType, TableDataList>();

    public TableDataManager() {
	for (TableType tableType : TableType.values()) {
	    this.dataListMap.put(tableType, new TableDataList(DATA_LIST_CAPACITY));
	}
    }

    public boolean contains(IRecord entry) {
	return this.dataListMap.get(entry.getTable().getType()).contains(entry);
    }

    public boolean add(IRecord entry) {
	return this.dataListMap.get(entry.getTable().getType()).add(entry);
    }
}
