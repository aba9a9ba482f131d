// Stand-in for the host program's API: a listener the host registers for the events a sender sends.
package com.lanronia.sqlfocus.core.event;

public interface IEventListener {

	void eventSent(Event event);
}
