// Stand-in for the SQL parser library: rewrites tokens of a parsed fragment.
package com.idera.sql.facilities.editor;

import java.util.Map;

import com.idera.sql.model.ifaces.ISQLFragment;
import com.idera.sql.model.infrastructure.Fragment;

public final class FragmentModifier {

	private FragmentModifier() {
	}

	/** Each token of the fragment whose type number is a key becomes the mapped text (seen in getSQL()). */
	public static void replaceAllTokensOfType(ISQLFragment fragment, Map<Integer, String> replacements) {
		((Fragment) fragment).replaceTokensOfType(replacements);
	}
}
