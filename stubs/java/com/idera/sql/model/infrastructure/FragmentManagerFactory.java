// Stand-in for the SQL parser library: creates a parser for a dialect.
package com.idera.sql.model.infrastructure;

import com.idera.sql.model.ifaces.IFragmentManager;

public final class FragmentManagerFactory {

	private FragmentManagerFactory() {
	}

	public static IFragmentManager createFragmentManager(EnumParserVersion version) {
		return new FragmentManager(version);
	}
}
