// Stand-in for the host program's API: a message about a failure (e.g. a failed snapshot).
package com.lanronia.sqlfocus.core.event;

public class MessageEvent extends Event {

	private final String message;
	private final Throwable throwable;

	public MessageEvent(Object source, String message, Throwable throwable) {
		super(source);
		this.message = message;
		this.throwable = throwable;
	}

	public String getMessage() {
		return message;
	}

	public Throwable getThrowable() {
		return throwable;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + ": " + message + (throwable == null ? "" : " (" + throwable + ")");
	}
}
