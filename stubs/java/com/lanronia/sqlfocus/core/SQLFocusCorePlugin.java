// Stand-in for the host program's API: the core plug-in, a plain static singleton holding the session managers.
package com.lanronia.sqlfocus.core;

import com.lanronia.dbconnection.ServerVersion;
import com.lanronia.sqlfocus.core.configuration.ServerMode;
import com.lanronia.sqlfocus.core.messaging.IMessage;
import com.lanronia.sqlfocus.core.session.ISession;
import com.lanronia.sqlfocus.core.session.Session;
import com.lanronia.sqlfocus.core.session.SessionMetadata;
import com.lanronia.sqlfocus.core.sessionmanager.ISessionManager;
import com.lanronia.sqlfocus.core.sessionmanager.SessionManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SQLFocusCorePlugin {

	private static final SQLFocusCorePlugin DEFAULT = new SQLFocusCorePlugin();

	private final Map<String, SessionManager> managers = new ConcurrentHashMap<String, SessionManager>();

	private SQLFocusCorePlugin() {
	}

	public static SQLFocusCorePlugin getDefault() {
		return DEFAULT;
	}

	/** The manager of that session id (made on first use; its session is null until registered). */
	public ISessionManager getSessionManager(String sessionId) {
		return manager(sessionId);
	}

	private SessionManager manager(String sessionId) {
		return managers.computeIfAbsent(sessionId, id -> new SessionManager());
	}

	/** Host: registers the session of a numeric id, with the monitored server's version and mode. */
	public ISession registerSession(String sessionId, ServerVersion serverVersion, ServerMode serverMode) {
		Long.parseLong(sessionId);
		ISession session = new Session(new SessionMetadata(serverVersion, serverMode));
		manager(sessionId).setSession(session);
		return session;
	}

	/** Host: the messages sent to that session's messenger so far. */
	public List<IMessage> getMessages(String sessionId) {
		return manager(sessionId).getMessagingDelegate().getMessages();
	}
}
