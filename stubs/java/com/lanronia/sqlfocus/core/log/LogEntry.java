// Stand-in for the host program's API: a plain log entry.
package com.lanronia.sqlfocus.core.log;

import java.util.LinkedHashMap;
import java.util.Map;

public class LogEntry implements ILogEntry {

	private final ILogEntryType type;
	private final Map<String, Object> data = new LinkedHashMap<String, Object>();

	public LogEntry(ILogEntryType type) {
		this.type = type;
	}

	@Override
	public void addData(String name, Object value) {
		data.put(name, value);
	}

	@Override
	public String toString() {
		return type.getName() + data;
	}
}
