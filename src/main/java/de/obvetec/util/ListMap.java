package de.obvetec.util;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A thread-safe map holding a list of values for each key.
 */
public class ListMap<K, V> {

	private final Map<K, List<V>> map;

	/**
	 * @param initialCapacity initial capacity of the map
	 */
	public ListMap(int initialCapacity) {
		this.map = new HashMap<K, List<V>>(initialCapacity);
	}

	/**
	 * @return a snapshot of the keys
	 */
	public synchronized Set<K> keySet() {
		return new LinkedHashSet<K>(map.keySet());
	}

	/**
	 * @return the list of the key, or null; it may be iterated while others change it
	 */
	public synchronized List<V> get(K key) {
		return map.get(key);
	}

	/**
	 * Appends the value to the list of the key.
	 */
	public synchronized void put(K key, V value) {
		List<V> list = map.get(key);
		if (list == null) {
			list = new CopyOnWriteArrayList<V>();
			map.put(key, list);
		}
		list.add(value);
	}
}
