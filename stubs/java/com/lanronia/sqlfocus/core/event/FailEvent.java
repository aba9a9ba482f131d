// Stand-in for the host program's API: the session failed and stopped.
package com.lanronia.sqlfocus.core.event;

public class FailEvent extends Event {

	private final String message;
	private final Throwable throwable;

	public FailEvent(Object source, String message, Throwable throwable) {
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
