// Stand-in for the host program's API: a data collector of a profiling session, as the host drives it.
package com.lanronia.sqlfocus.core.datacollection;

import com.lanronia.common.datasource.core.support.IETDatasource;
import com.lanronia.sqlfocus.core.configuration.IConfiguration;
import com.lanronia.sqlfocus.core.configuration.ServerMode;
import com.lanronia.sqlfocus.core.datastorage.IDataReceiver;
import com.lanronia.sqlfocus.core.event.CloseEvent;
import com.lanronia.sqlfocus.core.event.IEventListener;
import com.lanronia.sqlfocus.core.event.StartEvent;
import com.lanronia.sqlfocus.core.event.StopEvent;
import com.lanronia.sqlfocus.core.session.SessionException;

import java.util.Collection;

public interface IDataCollector {

	void initialize(IETDatasource datasource, ServerMode mode, String sessionId, boolean saveSQL)
			throws SessionException;

	void prepare();

	String getSessionId();

	IConfiguration getConfiguration();

	boolean isRunning();

	long getDatasourceTime();

	void addReceiver(IDataReceiver receiver);

	Collection<IDataReceiver> getReceivers();

	void removeReceiver(IDataReceiver receiver);

	void receive(StartEvent event);

	void receive(StopEvent event);

	void receive(CloseEvent event);

	void addListener(IEventListener listener);
}
