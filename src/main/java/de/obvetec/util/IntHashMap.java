package de.obvetec.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A map with int keys.
 */
public class IntHashMap<V> {

	private final Map<Integer, V> map = new HashMap<Integer, V>();

	public V get(int key) {
		return map.get(key);
	}

	public V put(int key, V value) {
		return map.put(key, value);
	}

	public V remove(int key) {
		return map.remove(key);
	}

	/**
	 * @return a snapshot of the keys, so the map may be changed while iterating over it
	 */
	public int[] keySet() {
		int[] keys = new int[map.size()];
		int i = 0;
		for (Integer key : map.keySet()) {
			keys[i++] = key;
		}
		return keys;
	}

	public void clear() {
		map.clear();
	}
}
