// Stand-in for the host program's API: one SQL statement of a collect SQL.
package com.lanronia.sqlfocus.core.configuration;

public interface ICollectionPiece {

	String getCollectionSQL();

	boolean returnsResults();
}
