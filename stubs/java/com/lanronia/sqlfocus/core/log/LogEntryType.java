// Stand-in for the host program's API: a plain log entry type.
package com.lanronia.sqlfocus.core.log;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class LogEntryType implements ILogEntryType {

	private final String name;
	private final Map<String, FieldType> metadata = Collections.synchronizedMap(new LinkedHashMap<String, FieldType>());

	public LogEntryType(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void addMetadata(String name, FieldType fieldType) {
		metadata.put(name, fieldType);
	}
}
