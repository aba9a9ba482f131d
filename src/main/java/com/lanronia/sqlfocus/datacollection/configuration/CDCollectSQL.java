/*
 * Holds one collect-SQL entry: a comma-separated table list, minimum and maximum intervals, a
 * collection type kept as text, and groups of collection pieces keyed by ServerMode. getTableTypes
 * splits the table list on first use and caches the array. setTables must therefore run before
 * that first call, and a later setTables does not refresh the cached array. Each group is stored
 * under the ServerMode constant whose name matches the group's mode string.
 */
package com.lanronia.sqlfocus.datacollection.configuration;

import com.lanronia.sqlfocus.core.configuration.ServerMode;

import java.util.HashMap;
import java.util.Map;

/**
 * Required Data Collection Configuration
 */
public class CDCollectSQL {

	// Element Attributes
	private String tables;
	/**
	 * Cache of the table list split on commas; null until getTableTypes is first called.
	 */
	private String[] tableTypes;
	private int minimumInterval;
	private int maximumInterval;
	private String collectionType;

	// Child Elements
	private Map<ServerMode, CDCollectionPieces> collectionPiecesMap = new HashMap<ServerMode, CDCollectionPieces>();

	/**
	 * Splits without trimming, so "A, B" yields "A" and " B"; CDConfiguration.addCollectSQL uses
	 * element 0 as its map key.
	 */
	public String[] getTableTypes() {
		if (tableTypes == null)
			tableTypes = tables.split(",");

		return tableTypes;
	}

	public String getTables() {
		return tables;
	}

	public void setTables(String tables) {
		this.tables = tables;
	}

	public int getMinimumInterval() {
		return minimumInterval;
	}

	public void setMinimumInterval(int minimumInterval) {
		this.minimumInterval = minimumInterval;
	}

	public int getMaximumInterval() {
		return maximumInterval;
	}

	public void setMaximumInterval(int maximumInterval) {
		this.maximumInterval = maximumInterval;
	}

	public Map<ServerMode, CDCollectionPieces> getCollectionPieces() {
		return collectionPiecesMap;
	}

	/**
	 * Skips the call when this same group object is already stored; otherwise ServerMode.valueOf
	 * converts the mode string, throwing IllegalArgumentException when no constant has exactly
	 * that name, and a second group with the same mode replaces the first.
	 */
	public void addCollectionPieces(CDCollectionPieces collectionPieces) {

		if (collectionPiecesMap.containsValue(collectionPieces) == false)
			collectionPiecesMap.put(ServerMode.valueOf(collectionPieces.getServerMode()), collectionPieces);
	}

	public String getCollectionType() {
		return collectionType;
	}

	public void setCollectionType(String collectionType) {
		this.collectionType = collectionType;
	}
}
