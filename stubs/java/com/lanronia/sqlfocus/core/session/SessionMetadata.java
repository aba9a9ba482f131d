// Stand-in for the host program's API: what a session knows about its monitored server.
package com.lanronia.sqlfocus.core.session;

import com.lanronia.dbconnection.ServerVersion;
import com.lanronia.sqlfocus.core.configuration.ServerMode;

public class SessionMetadata {

	private final ServerVersion serverVersion;
	private final ServerMode serverMode;

	public SessionMetadata(ServerVersion serverVersion, ServerMode serverMode) {
		this.serverVersion = serverVersion;
		this.serverMode = serverMode;
	}

	public ServerVersion getServerVersion() {
		return serverVersion;
	}

	public ServerMode getServerMode() {
		return serverMode;
	}
}
