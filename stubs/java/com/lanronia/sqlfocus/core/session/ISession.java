// Stand-in for the host program's API: a profiling session.
package com.lanronia.sqlfocus.core.session;

public interface ISession {

	SessionMetadata getMetadata();
}
