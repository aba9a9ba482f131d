package com.lanronia.sqlfocus.datacollection.collector;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A list containing all IDs
 * 
 * 
 */
public class IdSet<T> {
	/**
	 * Not synchronized itself; IdManager locks each instance around every call.
	 */
	private Set<T> idSet;

	public IdSet() {
		initIdSet();
	}

	private void initIdSet() {
		this.idSet = new HashSet<>();
	}

	public boolean add(T o) {
		return this.idSet.add(o);
	}

	public boolean addAll(Collection<? extends T> o) {
		return this.idSet.addAll(o);
	}

	/**
	 * Swaps in a fresh set instead of clearing, so the caller owns the returned set and it no
	 * longer changes.
	 */
	public Set<T> getAndClear() {
		Set<T> ret = this.idSet;
		initIdSet();
		return ret;
	}

	public void clear() {
		this.idSet.clear();
	}

	/**
	 * Read-only copy of the set, taken under IdManager's lock, so later adds and clears do not show
	 * through it.
	 */
	public Set<T> get() {
		return Collections.unmodifiableSet(new HashSet<>(this.idSet));
	}

	@Override
	public String toString() {
		return this.idSet.toString();
	}
}
