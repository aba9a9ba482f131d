/*
 * Holds one SQL statement run during collection, and whether it returns results, with that flag
 * kept as text.
 */
package com.lanronia.sqlfocus.datacollection.configuration;

/**
 * Required Data Collection Configuration
 */
public class CDCollectionPiece {

	// Element Attributes
	private String collectionSQL;
	/**
	 * Defaults to the text "false" when no value is set; CollectionPiece keeps the same flag as a
	 * boolean.
	 */
	private String returnsResults = "false";

	public String getCollectionSQL() {
		return collectionSQL;
	}

	public void setCollectionSQL(String collectionSQL) {
		this.collectionSQL = collectionSQL;
	}

	public String returnsResults() {
		return returnsResults;
	}

	public void setReturnsResults(String returnsResults) {
		this.returnsResults = returnsResults;
	}

}
