// Stand-in for the host program's API: the event that asks a session to close.
package com.lanronia.sqlfocus.core.event;

public class CloseEvent extends Event {

	public CloseEvent() {
		super(null);
	}

	public CloseEvent(Object source) {
		super(source);
	}
}
