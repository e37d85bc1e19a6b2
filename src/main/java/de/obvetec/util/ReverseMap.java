package de.obvetec.util;

import java.util.HashMap;
import java.util.Map;

/**
 * HashMap that can return the key for a given value
 */
public class ReverseMap<K, V> extends HashMap<K, V> {

	private HashMap<V, K> value2key = new HashMap<V, K>();


	@Override
	public synchronized V put(K key, V value) {
		V oldValue = super.put(key, value);
		// The old value no longer maps to this key.
		if (equal(value2key.get(oldValue), key)) {
			value2key.remove(oldValue);
		}
		// If several keys share a value, getReverse returns the key that was put last.
		value2key.put(value, key);
		return oldValue;
	}


	@Override
	public synchronized V remove(Object key) {
		V oldValue = super.remove(key);
		// Drops the reverse entry of the removed value, even if another key still maps to that
		// value; getReverse then looks that key up among the entries.
		value2key.remove(oldValue);
		return oldValue;
	}


	@Override
	public synchronized void clear() {
		super.clear();
		value2key.clear();
	}


	/**
	 * Inherited methods such as putAll, putIfAbsent, replace, compute or removal through a view
	 * change the map without put and remove, so a reverse entry is used only while its key still
	 * maps to the value; otherwise the entries are searched.
	 */
	public synchronized K getReverse(V value) {
		K key = value2key.get(value);
		if (!value2key.containsKey(value) || !containsKey(key) || !equal(get(key), value)) {
			key = null;
			for (Map.Entry<K, V> entry : entrySet()) {
				if (equal(entry.getValue(), value)) {
					key = entry.getKey();
				}
			}
		}
		return key;
	}


	private static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

}
