// Stand-in for the host program's API: a plain profiling session.
package com.lanronia.sqlfocus.core.session;

public class Session implements ISession {

	private final SessionMetadata metadata;

	public Session(SessionMetadata metadata) {
		this.metadata = metadata;
	}

	@Override
	public SessionMetadata getMetadata() {
		return metadata;
	}
}
