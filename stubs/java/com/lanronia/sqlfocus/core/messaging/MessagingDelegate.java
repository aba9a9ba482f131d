// Stand-in for the host program's API: collects the messages sent to a messenger, for the host to read.
package com.lanronia.sqlfocus.core.messaging;

import java.util.ArrayList;
import java.util.List;

public class MessagingDelegate {

	private final List<IMessage> messages = new ArrayList<IMessage>();

	public synchronized void send(Envelope envelope) {
		messages.addAll(envelope.getMessages());
	}

	/** A copy of the messages sent so far, oldest first. */
	public synchronized List<IMessage> getMessages() {
		return new ArrayList<IMessage>(messages);
	}
}
