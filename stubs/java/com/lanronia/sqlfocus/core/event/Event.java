// Stand-in for the host program's API: the base of the session events.
package com.lanronia.sqlfocus.core.event;

public class Event {

	private final Object source;

	public Event(Object source) {
		this.source = source;
	}

	public Object getSource() {
		return source;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
