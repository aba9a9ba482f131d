package com.lanronia.sqlfocus.datacollection.collector;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Manages ID of various types and prevents duplicates
 * 
 * 
 */
public final class IdManager<K, V> {
	/**
	 * Type
	 * 
	 */
	public static enum ValueType {
		TEXT, NUMBER, PAIR, XML, BIND_VAR;
	}

	private Map<K, IdSet<V>> typeMap = new HashMap<K, IdSet<V>>();

	/**
	 * Hands back the current set and starts an empty one, so later adds land in the new set and
	 * never in the returned one.
	 */
	public Set<V> getAndClear(K type) {
		IdSet<V> idSet = internalGetIdSet(type);
		Set<V> ret;
		synchronized (idSet) {
			ret = idSet.getAndClear();
		}
		return ret;
	}

	public void clear(K type) {
		IdSet<V> idSet = internalGetIdSet(type);
		synchronized (idSet) {
			idSet.clear();
		}
	}

	public Set<V> get(K type) {
		IdSet<V> idSet = internalGetIdSet(type);
		Set<V> ret;
		synchronized (idSet) {
			ret = idSet.get();
		}
		return ret;
	}

	public void add(K type, V id) {
		IdSet<V> idSet = internalGetIdSet(type);
		synchronized (idSet) {
			idSet.add(id);
		}
	}

	public void addAll(K type, Collection<? extends V> values) {
		IdSet<V> idSet = internalGetIdSet(type);
		synchronized (idSet) {
			idSet.addAll(values);
		}
	}

	/**
	 * Creates the set for an unseen type on first use; the check, insert and lookup share one lock
	 * so two threads cannot create two sets nor read the map while it grows.
	 */
	private IdSet<V> internalGetIdSet(K type) {
		synchronized (this.typeMap) {
			if (this.typeMap.get(type) == null) {
				this.typeMap.put(type, new IdSet<>());
			}
			return this.typeMap.get(type);
		}
	}
}
