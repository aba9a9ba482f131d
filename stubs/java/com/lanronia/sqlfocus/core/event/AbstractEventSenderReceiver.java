// Stand-in for the host program's API: receives the session events and sends events to the listeners the host registered.
package com.lanronia.sqlfocus.core.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractEventSenderReceiver {

	private static final Log LOG = LogFactory.getLog(AbstractEventSenderReceiver.class);

	private final List<IEventListener> listeners = new CopyOnWriteArrayList<IEventListener>();

	/** True once initialize() has run. */
	protected boolean isInitialized;

	protected void initialize() {
		isInitialized = true;
	}

	public void addListener(IEventListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/** Delivers the event to every listener; a failing listener is logged and skipped. */
	protected void send(Event event) {
		for (IEventListener listener : listeners) {
			try {
				listener.eventSent(event);
			} catch (RuntimeException e) {
				LOG.error(e.getMessage(), e);
			}
		}
	}

	public abstract void receive(StartEvent event);

	public abstract void receive(StopEvent event);

	public abstract void receive(CloseEvent event);
}
