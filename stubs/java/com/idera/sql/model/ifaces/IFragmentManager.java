// Stand-in for the SQL parser library: parses a text into its top-level statements.
package com.idera.sql.model.ifaces;

import java.io.IOException;

public interface IFragmentManager {

	/** Replaces the statements of the previous parse; throws on unterminated literals or comments. */
	void parse(String text) throws IOException;

	IStatementContainer[] getStatements();

	int getStatementCount();

	/** The last statement, or null when there is none. */
	IStatementContainer getLastStatement();
}
