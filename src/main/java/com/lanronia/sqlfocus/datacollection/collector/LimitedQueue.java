package com.lanronia.sqlfocus.datacollection.collector;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Queue;

public class LimitedQueue<T> {
	private LinkedList<T> queue;
	private int limit;

	public LimitedQueue(int limit) {
		this.limit = limit;
		initQueue();
	}

	/**
	 * Drops the oldest element once the size exceeds the limit, so at most limit elements are
	 * kept; a limit of 3 keeps 3.
	 */
	public boolean add(T elem) {
		this.queue.add(elem);
		if (this.queue.size() > this.limit) {
			this.queue.remove();
		}
		return true;
	}

	public Collection<T> get() {

		return Collections.unmodifiableCollection(this.queue);
	}

	/**
	 * Returns the live list and starts a new one, so the caller gets every element added so far.
	 */
	public Queue<T> getAndClear() {
		Queue<T> result = this.queue;
		initQueue();
		return result;
	}
	
	private void initQueue() {
		this.queue = new LinkedList<T>();
	}
}
