// Stand-in for the SQL parser library: a parsed piece of SQL (statement, command or clause).
package com.idera.sql.model.ifaces;

import com.idera.sql.model.infrastructure.EnumFragmentType;
import com.idera.sql.model.infrastructure.EnumParserVersion;
import com.idera.sql.parsingframework.ifaces.ITokenDescriptor;

public interface ISQLFragment {

	EnumFragmentType getType();

	/** The fragment's text as it stands now (after any token rewrites). */
	String getSQL();

	/** The text as it would be run: trimmed, a closing ';' dropped unless the fragment is a block. */
	String getExecutableSQL(EnumParserVersion version);

	/** The first direct child fragment of that type, or null. */
	ISQLFragment getFragment(EnumFragmentType type);

	/** Offset of the fragment's first character in its top statement's getSQL(). */
	int getStart();

	/** Offset of the fragment's last character in its top statement's getSQL(). */
	int getEnd();

	/** The name of the object a statement creates (procedures), or null. */
	ITokenDescriptor getObject();

	/** The token at this offset of getSQL() (the next one when the offset is between tokens), or null. */
	ITokenDescriptor getTokenAtPos(int offset);

	ISQLFragment getParent();
}
