// Stand-in for the host program's API: hands out commons-logging logs.
package com.lanronia.common.datasource.logging;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class ETLogFactory {

	private ETLogFactory() {
	}

	/** The plug-in argument is not used by the stand-in. */
	public static Log getLog(Object plugin, Class<?> clazz) {
		return LogFactory.getLog(clazz);
	}
}
