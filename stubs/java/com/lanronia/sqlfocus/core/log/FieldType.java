// Stand-in for the host program's API: the type of a log entry field.
package com.lanronia.sqlfocus.core.log;

public enum FieldType {
	STRING, INT, DURATION, DATETIME
}
