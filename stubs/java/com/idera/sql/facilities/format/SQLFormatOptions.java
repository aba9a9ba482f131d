// Stand-in for the SQL formatter library: formatting options.
package com.idera.sql.facilities.format;

public final class SQLFormatOptions {

	final boolean upperCaseKeywords;
	final int indent;

	private SQLFormatOptions(boolean upperCaseKeywords, int indent) {
		this.upperCaseKeywords = upperCaseKeywords;
		this.indent = indent;
	}

	/** Keywords in upper case, nested clauses indented by two spaces. */
	public static SQLFormatOptions getDefaultSettings() {
		return new SQLFormatOptions(true, 2);
	}
}
