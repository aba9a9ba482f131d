// Stand-in for the host program's API: the wait classes of common Oracle wait events (a small table, the same for every version).
package com.lanronia.sqlfocus.core.datacollection.util;

import com.lanronia.dbconnection.ServerVersion;

import java.util.HashMap;
import java.util.Map;

public final class OracleWaitClasses {

	public static final String DEFAULT_CLASS = "Other";

	private static final Map<String, String> CLASSES = new HashMap<String, String>();

	static {
		CLASSES.put("db file sequential read", "User I/O");
		CLASSES.put("db file scattered read", "User I/O");
		CLASSES.put("direct path read", "User I/O");
		CLASSES.put("direct path write", "User I/O");
		CLASSES.put("read by other session", "User I/O");
		CLASSES.put("db file parallel write", "System I/O");
		CLASSES.put("log file parallel write", "System I/O");
		CLASSES.put("control file sequential read", "System I/O");
		CLASSES.put("log file sync", "Commit");
		CLASSES.put("enq: TX - row lock contention", "Application");
		CLASSES.put("enqueue", "Application");
		CLASSES.put("buffer busy waits", "Concurrency");
		CLASSES.put("library cache pin", "Concurrency");
		CLASSES.put("log buffer space", "Configuration");
		CLASSES.put("SQL*Net message to client", "Network");
		CLASSES.put("SQL*Net more data from client", "Network");
		CLASSES.put("virtual circuit wait", "Network");
		CLASSES.put("SQL*Net message from client", "Idle");
		CLASSES.put("rdbms ipc message", "Idle");
		CLASSES.put("pmon timer", "Idle");
	}

	private OracleWaitClasses() {
	}

	/** E.g. "db file sequential read" -> "User I/O"; an unknown event gives "Other". */
	public static String lookupEventClass(ServerVersion serverVersion, String eventName) {
		String waitClass = eventName == null ? null : CLASSES.get(eventName);
		return waitClass == null ? DEFAULT_CLASS : waitClass;
	}
}
