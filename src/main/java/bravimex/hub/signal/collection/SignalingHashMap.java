/*
 * A HashMap that dispatches values on an add signal when entries are put and on a remove signal
 * when entries are removed or cleared. It uses signals from a statically injected SignalFactory,
 * which must be set before construction. Only values are dispatched, never keys.
 */
package bravimex.hub.signal.collection;

import bravimex.hub.signal.Signal;
import bravimex.hub.signal.SignalFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class SignalingHashMap<K, V> extends HashMap<K, V> implements SignalingMap<K, V> {
	
	private static final long serialVersionUID = 6199928296346095212L;
	@Inject static SignalFactory _signalFactory;
	
	protected final SignalFactory.SignalImpl<List<V>> _addSignal;
	protected final SignalFactory.SignalImpl<List<V>> _removeSignal;
	
	public SignalingHashMap(){
		_addSignal = _signalFactory.createSignal();
		_removeSignal = _signalFactory.createSignal();
	}
	
	@Override
	public void clear() {
		List<V> values = new ArrayList<V>(values());
		super.clear();
		if (!values.isEmpty()){
			_removeSignal.dispatch(values);
		}
	}
	
	
	@Override
	public V put(K key, V value) {
		// Dispatches on every put, including when an existing key's value is replaced; the
		// replaced value is returned but is not sent on the remove signal.
		V result = super.put(key, value);
		List<V> list = new ArrayList<V>();
		list.add(value);
		_addSignal.dispatch(list);
		return result;
	}
	
	@Override
	public void putAll(Map<? extends K, ? extends V> map) {
		// Entries go through super.put rather than this.put, so one add signal carries all the
		// values instead of one signal per entry.
		for (Map.Entry<? extends K, ? extends V> entry : map.entrySet()){
			super.put(entry.getKey(), entry.getValue());
		}
		if (!map.isEmpty()){
			_addSignal.dispatch(new ArrayList<V>(map.values()));
		}
	}
	
	@Override
	public V remove(Object key) {
		V value = super.remove(key);
		// A null return covers both a missing key and a key mapped to null; neither case
		// dispatches.
		if (value != null){
			List<V> removed = new ArrayList<V>();
			removed.add(value);
			_removeSignal.dispatch(removed);
		}
		return value;
	}
	
	public void removeAll(List<? extends K> keys) {
		List<V> removed = new ArrayList<V>();
		V value;
		for (K key : keys){
			value = super.remove(key);
			if (value != null){
				removed.add(value);
			}
		}
		
		if (!removed.isEmpty()){
			_removeSignal.dispatch(removed);
		}
	}
	
	@Override
	public Signal<List<V>> getAddSignal() {
		return _addSignal;
	}

	@Override
	public Signal<List<V>> getRemoveSignal() {
		return _removeSignal;
	}
	
	@Override
	public Map<K, V> clone() {
		return new HashMap<K, V>(this);
	}

}
