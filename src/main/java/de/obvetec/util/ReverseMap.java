package de.obvetec.util;

import java.util.HashMap;

/**
 * HashMap that can return the key for a given value
 */
public class ReverseMap<K, V> extends HashMap<K, V> {

	private HashMap<V, K> value2key = new HashMap<V, K>();


	@Override
	public synchronized V put(K key, V value) {
		V oldValue = super.put(key, value);
		// If several keys share a value, getReverse returns the key that was put last.
		value2key.put(value, key);
		return oldValue;
	}


	@Override
	public synchronized V remove(Object key) {
		V oldValue = super.remove(key);
		// Drops the reverse entry of the removed value, even if another key still maps to that
		// value.
		value2key.remove(oldValue);
		return oldValue;
	}


	@Override
	public synchronized void clear() {
		super.clear();
		value2key.clear();
	}


	public synchronized K getReverse(V value) {
		return value2key.get(value);
	}

}
