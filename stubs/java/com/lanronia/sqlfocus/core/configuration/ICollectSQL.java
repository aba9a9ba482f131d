// Stand-in for the host program's API: a collect SQL: its pieces per server mode and its tables.
package com.lanronia.sqlfocus.core.configuration;

import com.lanronia.sqlfocus.core.statistic.ITable;

import java.util.List;

public interface ICollectSQL {

	int getMinimumInterval();

	List<ICollectionPiece> getCollectionPieces(ServerMode serverMode);

	CollectionType getCollectionType();

	ITable getMainTable();

	List<ITable> getTables();
}
