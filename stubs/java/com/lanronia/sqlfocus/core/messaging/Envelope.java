// Stand-in for the host program's API: the messages sent together.
package com.lanronia.sqlfocus.core.messaging;

import java.util.ArrayList;
import java.util.List;

public class Envelope {

	private final List<IMessage> messages;

	public Envelope(List<IMessage> messages) {
		this.messages = new ArrayList<IMessage>(messages);
	}

	public List<IMessage> getMessages() {
		return messages;
	}
}
