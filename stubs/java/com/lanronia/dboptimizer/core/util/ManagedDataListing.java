// Stand-in for the host program's API: a bounded, thread-safe set keyed by getEntryKey; when full the
// oldest entry is dropped first. Null is never stored.
package com.lanronia.dboptimizer.core.util;

public abstract class ManagedDataListing<E> extends ManagedDataMapping<E, E> {

	public ManagedDataListing(int capacity) {
		super(capacity);
	}

	/** Adds the entry; true when its key was already there (so !add(x) means "new"). Null: not added (true). */
	public boolean add(E entry) {
		return put(entry, entry);
	}
}
