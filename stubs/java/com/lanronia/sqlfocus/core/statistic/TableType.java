// Stand-in for the host program's API: the types of collected tables (DATABASE is the initialization table type).
package com.lanronia.sqlfocus.core.statistic;

public enum TableType {
	SESSION, SQL_TEXT, SQL_SUBJECT, SQL_PREDICATE, SQL_REMAINDER, SQL_USAGE, SQL_STAT, PROC_TEXT, PROCESS, OBJECT,
	EVENT_STAT, BIND_VAR, DATABASE
}
