// Stand-in for the host program's API: the session manager of one session id; also the messenger that collects the session's messages.
package com.lanronia.sqlfocus.core.sessionmanager;

import com.lanronia.sqlfocus.core.messaging.IMessenger;
import com.lanronia.sqlfocus.core.messaging.MessagingDelegate;
import com.lanronia.sqlfocus.core.session.ISession;

public class SessionManager implements ISessionManager, IMessenger {

	private final MessagingDelegate messagingDelegate = new MessagingDelegate();
	private volatile ISession session;

	@Override
	public ISession getSession() {
		return session;
	}

	public void setSession(ISession session) {
		this.session = session;
	}

	@Override
	public MessagingDelegate getMessagingDelegate() {
		return messagingDelegate;
	}
}
