// Stand-in for the host program's API: the session failed and stopped.
package com.lanronia.sqlfocus.core.event;

public class FailEvent extends MessageEvent {

	public FailEvent(Object source, String message, Throwable throwable) {
		super(source, message, throwable);
	}
}
