// Stand-in for the SQL parser library: fragment types (statement types from the first keywords, and clauses).
package com.idera.sql.model.infrastructure;

public enum EnumFragmentType {
	SELECT, INSERT, UPDATE, DELETE, USE, BATCHSEPARATOR, CREATE_PROCEDURE,
	/** Any other statement. */
	OTHER,
	WHERECLAUSE
}
