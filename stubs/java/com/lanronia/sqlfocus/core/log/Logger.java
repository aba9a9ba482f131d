// Stand-in for the host program's API: the performance log; writes entries through commons-logging at debug level.
package com.lanronia.sqlfocus.core.log;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class Logger {

	private static final Log LOG = LogFactory.getLog(Logger.class);

	private Logger() {
	}

	public static void log(String profileId, ILogEntry entry) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("[" + profileId + "] " + entry);
		}
	}
}
