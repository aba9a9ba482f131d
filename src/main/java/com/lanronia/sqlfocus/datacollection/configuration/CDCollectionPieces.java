/*
 * Groups the collection pieces that apply under one server mode, named by a string that
 * CDCollectSQL turns into its ServerMode map key.
 */
package com.lanronia.sqlfocus.datacollection.configuration;

import java.util.LinkedList;
import java.util.List;

/**
 * Required Data Collection Configuration
 */
public class CDCollectionPieces {

	// Element Attributes
	private String serverMode;

	// Child Elements
	private List<CDCollectionPiece> collectionPieces = new LinkedList<CDCollectionPiece>();

	public void setServerMode(String serverMode) {
		this.serverMode = serverMode;
	}

	public String getServerMode() {
		return serverMode;
	}

	public List<CDCollectionPiece> getCollectionPieces() {
		return collectionPieces;
	}

	/**
	 * Appends in call order with no duplicate check, so the same piece can appear twice and order
	 * is preserved.
	 */
	public void addCollectionPiece(CDCollectionPiece collectionPiece) {
		collectionPieces.add(collectionPiece);
	}

}
