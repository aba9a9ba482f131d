// Stand-in for the SQL parser library: the SQL dialects it parses.
package com.idera.sql.model.infrastructure;

public enum EnumParserVersion {
	ORACLE("/", false), SQLSERVER("GO", true), SYBASE("GO", true), DB2(null, false);

	/** The text of a batch-separator line, or null. */
	final String separator;
	/** Transact-SQL: [quoted] names, and a statement also ends where a line starts with a statement keyword. */
	final boolean tsql;

	EnumParserVersion(String separator, boolean tsql) {
		this.separator = separator;
		this.tsql = tsql;
	}
}
