// Stand-in for the host program's API: readable names and wait classes of DB2 application states (a small table).
package com.lanronia.sqlfocus.core.datacollection.util;

import java.util.HashMap;
import java.util.Map;

public final class DB2WaitClasses {

	public static final String DEFAULT_CLASS = "Other";

	private static final Map<String, String> NAMES = new HashMap<String, String>();
	private static final Map<String, String> CLASSES = new HashMap<String, String>();

	static {
		add("LOCKWAIT", "Lock Wait", "Application");
		add("UOWWAIT", "UOW Waiting", "Idle");
		add("UOWEXEC", "UOW Executing", "CPU");
		add("CONNECTED", "Connected", "Idle");
		add("CONNECTPEND", "Connect Pending", "Network");
		add("DISCONNECTPEND", "Disconnect Pending", "Network");
		add("COMMIT_ACT", "Commit Active", "Commit");
		add("ROLLBACK_ACT", "Rollback Active", "Commit");
		add("COMP", "Compiling", "CPU");
		add("WAITFOR_REMOTE", "Waiting for Remote", "Network");
		add("PEND_REMOTE_RQST", "Pending Remote Request", "Network");
		add("BACKUP", "Backing Up Database", "Administrative");
		add("RESTORE", "Restoring Database", "Administrative");
		add("LOAD", "Data Load", "Administrative");
		add("QUIESCE_TABLESPACE", "Quiescing a Tablespace", "Administrative");
	}

	private DB2WaitClasses() {
	}

	private static void add(String state, String name, String waitClass) {
		NAMES.put(state, name);
		CLASSES.put(name, waitClass);
	}

	/** The readable name of a state, e.g. "LOCKWAIT" -> "Lock Wait"; an unknown one is returned as given. */
	public static String translate(String state) {
		String name = state == null ? null : NAMES.get(state.trim().toUpperCase());
		return name == null ? state : name;
	}

	/** The wait class of a readable name, e.g. "Lock Wait" -> "Application"; otherwise "Other". */
	public static String lookupEventClass(String name) {
		String waitClass = name == null ? null : CLASSES.get(name);
		return waitClass == null ? DEFAULT_CLASS : waitClass;
	}
}
