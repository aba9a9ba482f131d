// Stand-in for the host program's API: manages one profiling session.
package com.lanronia.sqlfocus.core.sessionmanager;

import com.lanronia.sqlfocus.core.session.ISession;

public interface ISessionManager {

	/** Null until the host registers the session. */
	ISession getSession();
}
