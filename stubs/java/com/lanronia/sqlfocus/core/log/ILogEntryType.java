// Stand-in for the host program's API: the kind of a log entry and its fields.
package com.lanronia.sqlfocus.core.log;

public interface ILogEntryType {

	String getName();

	void addMetadata(String name, FieldType fieldType);
}
