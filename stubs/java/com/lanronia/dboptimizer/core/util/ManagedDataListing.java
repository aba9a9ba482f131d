// Stand-in for the host program's API: a bounded, thread-safe set keyed by getEntryKey; when full the
// oldest entry is dropped first. Null is never stored.
package com.lanronia.dboptimizer.core.util;

import java.util.Iterator;
import java.util.LinkedHashMap;

public abstract class ManagedDataListing<E> {

	private final int capacity;
	private final LinkedHashMap<Integer, E> entries = new LinkedHashMap<Integer, E>();

	public ManagedDataListing(int capacity) {
		this.capacity = capacity;
	}

	protected abstract Integer getEntryKey(E entry);

	/** Adds the entry; true when its key was already there (so !add(x) means "new"). Null: not added (true). */
	public synchronized boolean add(E entry) {
		if (entry == null) {
			return true;
		}
		Integer entryKey = getEntryKey(entry);
		if (entries.containsKey(entryKey)) {
			return true;
		}
		entries.put(entryKey, entry);
		if (entries.size() > capacity) {
			Iterator<Integer> oldest = entries.keySet().iterator();
			oldest.next();
			oldest.remove();
		}
		return false;
	}

	public synchronized boolean contains(E entry) {
		return entry != null && entries.containsKey(getEntryKey(entry));
	}

	/** The stored entry with the same key, or null. */
	public synchronized E get(E entry) {
		return entry == null ? null : entries.get(getEntryKey(entry));
	}

	public synchronized boolean remove(E entry) {
		return entry != null && entries.remove(getEntryKey(entry)) != null;
	}
}
