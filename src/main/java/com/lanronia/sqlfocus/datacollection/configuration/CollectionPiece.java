/*
 * Implements ICollectionPiece as a holder for one SQL statement and whether running it yields
 * results; both values are fixed at construction and have no setters.
 */
package com.lanronia.sqlfocus.datacollection.configuration;

import com.lanronia.sqlfocus.core.configuration.ICollectionPiece;

/**
 * Required Data Collection Configuration
 */
public class CollectionPiece implements ICollectionPiece
{
	private String collectionSQL;
	/**
	 * Boolean form of the flag that CDCollectionPiece keeps as text.
	 */
	private boolean returnsResults;

	public CollectionPiece(String collectionSQL, boolean returnsResults)
	{
		this.collectionSQL   = collectionSQL;
		this.returnsResults  = returnsResults;
	}
	
	@Override
	public String getCollectionSQL()
	{
		return this.collectionSQL;
	}

	@Override
	public boolean returnsResults()
	{
		return this.returnsResults;
	}
}
