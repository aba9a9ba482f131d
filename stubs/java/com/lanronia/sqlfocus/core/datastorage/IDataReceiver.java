// Stand-in for the host program's API: the host's data storage, receiving records per table type (an empty list ends a table).
package com.lanronia.sqlfocus.core.datastorage;

import com.lanronia.sqlfocus.core.common.IDataReceiverCallback;
import com.lanronia.sqlfocus.core.statistic.IRecord;
import com.lanronia.sqlfocus.core.statistic.TableType;

import java.util.List;

public interface IDataReceiver {

	void receive(List<IRecord> records, TableType tableType);

	/** Initialization records; the receiver acknowledges them through the callback. */
	void receive(List<IRecord> records, TableType tableType, IDataReceiverCallback callback);
}
