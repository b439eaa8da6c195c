/*
 * Stand-in for the maker's general-purpose map (class UnmodifiableMap), which cannot be had. A
 * serializable map that only its subclass fills; callers outside read it.
 */
package com.lanbelor.generalpurpose.utils.map;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

public class UnmodifiableMap<K, V> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final HashMap<K, V> map = new HashMap<K, V>();

	public V get(Object key) {
		return map.get(key);
	}

	protected V put(K key, V value) {
		return map.put(key, value);
	}

	public Set<K> keySet() {
		return Collections.unmodifiableSet(map.keySet());
	}
}
