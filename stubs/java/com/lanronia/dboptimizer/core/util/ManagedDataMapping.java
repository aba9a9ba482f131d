// Stand-in for the host program's API: a bounded, thread-safe map keyed by getEntryKey; when full the
// oldest entry is dropped first. Nulls are never stored.
package com.lanronia.dboptimizer.core.util;

import java.util.Iterator;
import java.util.LinkedHashMap;

public abstract class ManagedDataMapping<K, V> {

	private final int capacity;
	private final LinkedHashMap<Integer, V> entries = new LinkedHashMap<Integer, V>();

	public ManagedDataMapping(int capacity) {
		this.capacity = capacity;
	}

	protected abstract Integer getEntryKey(K key);

	/** Stores the value; true when the key was already there. A null key or value is not stored (true). */
	public synchronized boolean put(K key, V value) {
		if (key == null || value == null) {
			return true;
		}
		Integer entryKey = getEntryKey(key);
		boolean present = entries.containsKey(entryKey);
		entries.put(entryKey, value);
		if (!present && entries.size() > capacity) {
			Iterator<Integer> oldest = entries.keySet().iterator();
			oldest.next();
			oldest.remove();
		}
		return present;
	}

	public synchronized V get(K key) {
		return key == null ? null : entries.get(getEntryKey(key));
	}

	public synchronized boolean contains(K key) {
		return key != null && entries.containsKey(getEntryKey(key));
	}
}
