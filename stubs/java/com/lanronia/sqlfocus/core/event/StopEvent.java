// Stand-in for the host program's API: the event that asks a session to stop.
package com.lanronia.sqlfocus.core.event;

public class StopEvent extends Event {

	public StopEvent() {
		super(null);
	}

	public StopEvent(Object source) {
		super(source);
	}
}
