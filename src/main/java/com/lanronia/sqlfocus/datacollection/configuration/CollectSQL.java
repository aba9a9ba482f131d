/*
 * Implements ICollectSQL as a value holder filled by a single constructor call: interval bounds, a
 * collection type, the collected tables and collection pieces grouped by ServerMode. There are no
 * setters, but the map and list are kept as the caller passed them, so later changes the caller
 * makes show through. A lookup by mode falls back to the NORMAL group. The table at position 0 is
 * the main table.
 */
package com.lanronia.sqlfocus.datacollection.configuration;

import com.lanronia.sqlfocus.core.configuration.CollectionType;
import com.lanronia.sqlfocus.core.configuration.ICollectSQL;
import com.lanronia.sqlfocus.core.configuration.ICollectionPiece;
import com.lanronia.sqlfocus.core.configuration.ServerMode;
import com.lanronia.sqlfocus.core.statistic.ITable;

import java.util.List;
import java.util.Map;

/**
 * Required Data Collection Configuration
 */
public class CollectSQL implements ICollectSQL
{
    private List<ITable> tables;
    private int minimumInterval;
    private int maximumInterval;
    /**
     * Pieces per server mode; a mode may have no entry, which getCollectionPieces(ServerMode)
     * covers by falling back.
     */
    private Map<ServerMode, List<ICollectionPiece>> pieces;
    private CollectionType collectionType;
    
    public CollectSQL(int minimumInterval, int maximumInterval, 
    		Map<ServerMode, List<ICollectionPiece>> collectionPieces, 
    		CollectionType collectionType, List<ITable> tables)
    {
    	this.minimumInterval = minimumInterval;
    	this.maximumInterval = maximumInterval;
    	this.pieces          = collectionPieces;
    	this.collectionType  = collectionType;
    	this.tables          = tables;
    }

	@Override
	public int getMinimumInterval() { return this.minimumInterval; }

	public int getMaximumInterval() { return this.maximumInterval; }

	public Map<ServerMode, List<ICollectionPiece>> getCollectionPieces() {
		return this.pieces;
	}

	// Falls back to the NORMAL pieces when none exist for the given mode
	@Override
	public List<ICollectionPiece> getCollectionPieces(ServerMode serverMode) {
		// A missing or null entry for the mode yields NORMAL's list; if NORMAL is also missing,
		// the method returns null.
		List<ICollectionPiece> result = this.pieces.get(serverMode);
		return (result != null) ? result : this.pieces.get(ServerMode.NORMAL);
	}
    
	@Override
	public CollectionType getCollectionType() {
		return this.collectionType;
	}
	
	@Override
	public ITable getMainTable() {
		// Chosen by position, so tables must be non-empty and have the main table first.
		return this.tables.get(0);
	}
	
	@Override
	public List<ITable> getTables() {
		return this.tables;
	}

}
