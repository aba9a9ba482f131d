// Stand-in for the host program's API: a plain message.
package com.lanronia.sqlfocus.core.messaging;

public class Message implements IMessage {

	private final String text;
	private final MessageType type;
	private final Throwable throwable;

	public Message(String text, MessageType type, Throwable throwable) {
		this.text = text;
		this.type = type;
		this.throwable = throwable;
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public MessageType getType() {
		return type;
	}

	@Override
	public Throwable getThrowable() {
		return throwable;
	}

	@Override
	public String toString() {
		return type + ": " + text;
	}
}
