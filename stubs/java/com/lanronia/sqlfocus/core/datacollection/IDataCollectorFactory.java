// Stand-in for the host program's API: makes data collectors.
package com.lanronia.sqlfocus.core.datacollection;

public interface IDataCollectorFactory {

	IDataCollector getInstance();
}
