// Stand-in for the host program's API: one entry of the performance log.
package com.lanronia.sqlfocus.core.log;

public interface ILogEntry {

	void addData(String name, Object value);
}
