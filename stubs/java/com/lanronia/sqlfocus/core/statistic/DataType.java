// Stand-in for the host program's API: the data type of a statistic.
package com.lanronia.sqlfocus.core.statistic;

public enum DataType {
	STRING, NUMBER, BIGINT, FLOAT, DATETIME, INTERVAL
}
