package de.obvetec.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A thread-safe map with two keys whose values are created on first request.
 */
public abstract class TwoKeyMap<K1, K2, V> {

	private final Map<K1, Map<K2, V>> map = new HashMap<K1, Map<K2, V>>();

	public abstract V createValue(K1 key1, K2 key2);

	public synchronized V getOrCreate(K1 key1, K2 key2) {
		Map<K2, V> map2 = map.get(key1);
		if (map2 == null) {
			map2 = new HashMap<K2, V>();
			map.put(key1, map2);
		}
		V value = map2.get(key2);
		if (value == null) {
			value = createValue(key1, key2);
			map2.put(key2, value);
		}
		return value;
	}
}
