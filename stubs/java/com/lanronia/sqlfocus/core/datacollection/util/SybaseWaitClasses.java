// Stand-in for the host program's API: descriptions and wait classes of common Sybase ASE wait event ids (monWaitEventInfo and
// monWaitClassInfo; a small table, servers from 15.0 on know one event more).
package com.lanronia.sqlfocus.core.datacollection.util;

import com.lanronia.dbconnection.ServerVersion;

import java.util.HashMap;
import java.util.Map;

public final class SybaseWaitClasses {

	public static final String DEFAULT_CLASS = "Unknown";

	private static final String DISK_READ = "waiting for a disk read to complete";
	private static final String DISK_WRITE = "waiting for a disk write to complete";
	private static final String LOCK = "waiting to take a lock";
	private static final String SCHEDULED = "waiting to be scheduled";
	private static final String NETWORK_IN = "waiting for input from the network";
	private static final String NETWORK_OUT = "waiting to output to the network";
	private static final String SYSTEM = "waiting for internal system event";

	private static final Map<Integer, String[]> EVENTS = new HashMap<Integer, String[]>();
	private static final ServerVersion V15_0 = new ServerVersion("15.0");
	private static final String[] ULC_LOCK = { "waiting for lock on ULC", SYSTEM };

	static {
		add(29, "waiting for regular buffer read to complete", DISK_READ);
		add(124, "wait for mass read to finish when getting page", DISK_READ);
		add(31, "waiting for buf write to complete before writing", DISK_WRITE);
		add(51, "waiting for last i/o on MASS to complete", DISK_WRITE);
		add(52, "waiting for i/o on MASS initiated by another task", DISK_WRITE);
		add(55, "wait for i/o to finish after writing last log page", DISK_WRITE);
		add(41, "wait to acquire latch", LOCK);
		add(150, "waiting for a lock", LOCK);
		add(214, "waiting on run queue after yield", SCHEDULED);
		add(215, "waiting on run queue after sleep", SCHEDULED);
		add(250, "waiting for incoming network data", NETWORK_IN);
		add(251, "waiting for network send to complete", NETWORK_OUT);
		add(157, "wait for object to be returned to pool", SYSTEM);
		add(169, "wait for message", SYSTEM);
	}

	private SybaseWaitClasses() {
	}

	private static void add(int id, String description, String waitClass) {
		EVENTS.put(id, new String[] { description, waitClass });
	}

	/** The class of the wait event, or "Unknown". */
	public static String lookupEventClass(ServerVersion serverVersion, Integer waitEventId) {
		String[] event = lookup(serverVersion, waitEventId);
		return event == null ? DEFAULT_CLASS : event[1];
	}

	/** The description of the wait event, or "wait event <id>". */
	public static String lookupEventDescription(ServerVersion serverVersion, Integer waitEventId) {
		String[] event = lookup(serverVersion, waitEventId);
		return event == null ? "wait event " + waitEventId : event[0];
	}

	private static String[] lookup(ServerVersion serverVersion, Integer waitEventId) {
		if (waitEventId != null && waitEventId == 272) {
			return serverVersion != null && serverVersion.compareTo(V15_0) >= 0 ? ULC_LOCK : null;
		}
		return waitEventId == null ? null : EVENTS.get(waitEventId);
	}
}
