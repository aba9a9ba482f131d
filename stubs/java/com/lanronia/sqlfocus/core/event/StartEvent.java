// Stand-in for the host program's API: the event that asks a session to start.
package com.lanronia.sqlfocus.core.event;

public class StartEvent extends Event {

	public StartEvent() {
		super(null);
	}

	public StartEvent(Object source) {
		super(source);
	}
}
