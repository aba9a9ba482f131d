// Stand-in for the host program's API: names of Oracle latches by latch number (P2 of "latch free"). Latch numbers differ between
// releases; this small table is the stand-in's own numbering of well-known latch names, for every version.
package com.lanronia.sqlfocus.core.datacollection.util;

import com.lanronia.dbconnection.ServerVersion;

import java.util.HashMap;
import java.util.Map;

public final class OracleLatchNames {

	public static final String DEFAULT_NAME = "latch free";

	private static final Map<String, String> NAMES = new HashMap<String, String>();

	static {
		NAMES.put("3", "session allocation");
		NAMES.put("4", "session idle bit");
		NAMES.put("7", "messages");
		NAMES.put("15", "enqueues");
		NAMES.put("16", "enqueue hash chains");
		NAMES.put("27", "checkpoint queue latch");
		NAMES.put("98", "cache buffers chains");
		NAMES.put("99", "cache buffers lru chain");
		NAMES.put("115", "redo allocation");
		NAMES.put("116", "redo copy");
		NAMES.put("117", "redo writing");
		NAMES.put("156", "shared pool");
		NAMES.put("157", "library cache");
		NAMES.put("158", "library cache pin");
		NAMES.put("200", "row cache objects");
	}

	private OracleLatchNames() {
	}

	/** The latch name of a latch number, or "latch free" for an unknown one. */
	public static String lookupLatch(ServerVersion serverVersion, String latchNumber) {
		String name = latchNumber == null ? null : NAMES.get(latchNumber.trim());
		return name == null ? DEFAULT_NAME : name;
	}
}
