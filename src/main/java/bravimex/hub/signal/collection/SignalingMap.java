package bravimex.hub.signal.collection;

import bravimex.hub.signal.Signal;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interface for a map that dispatches signals when elements are added or
 * removed. Maps are unordered, so no reorder signal is needed.
 */
public interface SignalingMap<K, V> {
	/**
	 * Signals carry values only, so listeners cannot tell which keys changed.
	 */
	Signal<List<V>> getAddSignal();
	Signal<List<V>> getRemoveSignal();
	boolean isEmpty();
	boolean containsKey(Object key);
	boolean containsValue(Object value);
	V get(Object key);
	Set<K> keySet();
	Collection<V> values();
	/**
	 * This returns a typed Map, so callers get a copy without casting from Object.
	 */
	Map<K, V> clone();
	int size();
}
