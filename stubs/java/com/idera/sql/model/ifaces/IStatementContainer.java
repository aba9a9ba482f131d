// Stand-in for the SQL parser library: holds one top-level statement of a parsed text.
package com.idera.sql.model.ifaces;

public interface IStatementContainer {

	ISQLFragment getStatement();
}
