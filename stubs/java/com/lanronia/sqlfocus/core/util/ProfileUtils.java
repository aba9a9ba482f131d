// Stand-in for the host program's API: profile helpers.
package com.lanronia.sqlfocus.core.util;

import com.lanronia.dbconnection.EnumServerType;

public final class ProfileUtils {

	private ProfileUtils() {
	}

	/** alias + "_" + server type, e.g. "orcl_ORACLE". */
	public static String getUniqueDatasourceId(String alias, EnumServerType serverType) {
		return alias + "_" + serverType;
	}
}
