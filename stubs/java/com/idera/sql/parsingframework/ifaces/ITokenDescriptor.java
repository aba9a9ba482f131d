// Stand-in for the SQL parser library: one token of a parsed text.
package com.idera.sql.parsingframework.ifaces;

import com.idera.sql.model.ifaces.ISQLFragment;

public interface ITokenDescriptor {

	String getValue();

	/** The innermost fragment that holds the token. */
	ISQLFragment getParentFragment();
}
