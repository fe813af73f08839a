/*
 * Extends ArrayList so that the overridden add, addAll, remove, removeAll and clear methods, once
 * the underlying change succeeds, dispatch the affected elements as a new list on an add or remove
 * signal. The signals come from a SignalFactory held in a static field, so static injection must
 * assign it before the first instance is constructed.
 */
package bravimex.hub.signal.collection;

import bravimex.hub.signal.Signal;
import bravimex.hub.signal.SignalFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

public class SignalingArrayList<E> extends ArrayList<E> implements SignalingList<E> {
	
	private static final long serialVersionUID = 4281171889657403472L;
	/**
	 * Static so that the no-argument constructor can reach it; if static injection has not yet set
	 * it, the constructor throws a NullPointerException.
	 */
	@Inject static SignalFactory _signalFactory;
	protected final SignalFactory.SignalImpl<List<E>> _addSignal;
	protected final SignalFactory.SignalImpl<List<E>> _removeSignal;
	protected final SignalFactory.SignalImpl<List<E>> _reorderSignal;
	
	public SignalingArrayList() {
		_addSignal = _signalFactory.createSignal();
		_removeSignal = _signalFactory.createSignal();
		_reorderSignal = _signalFactory.createSignal();
	}
	
	@Override
	public boolean add(E object) {
		if (super.add(object)){
			List<E> list = new ArrayList<E>();
			list.add(object);
			_addSignal.dispatch(list);
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public void add(int location, E object) {
		// An out-of-range index makes super.add throw before anything is dispatched, so a failed
		// insert sends no signal; remove(int) follows the same pattern.
		super.add(location, object);
		List<E> list = new ArrayList<E>();
		list.add(object);
		_addSignal.dispatch(list);
	}
	
	@Override
	public boolean addAll(Collection<? extends E> collection) {
		// super.addAll returns false for an empty collection, so no add signal fires; listeners
		// receive a copy of the argument rather than the argument itself.
		if (super.addAll(collection)){
			_addSignal.dispatch(new ArrayList<E>(collection));
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public boolean addAll(int location, Collection<? extends E> collection) {
		if (super.addAll(location, collection)){
			_addSignal.dispatch(new ArrayList<E>(collection));
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public void clear() {
		// Skipping an empty list avoids an empty removal signal; the clone is taken before
		// super.clear, because afterwards the elements can no longer be read.
		if (!isEmpty()){
			List<E> list = (List<E>) clone();
			super.clear();
			_removeSignal.dispatch(list);
		}
	}
	
	@Override
	public E remove(int location) {
		List<E> removed = new ArrayList<E>();
		E value = super.remove(location);
		removed.add(value);
		_removeSignal.dispatch(removed);
		return value;
	}
	
	@Override
	public boolean remove(Object object) {
		if (super.remove(object)){
			List<E> list = new ArrayList<E>();
			list.add((E) object);
			_removeSignal.dispatch(list);
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public boolean removeAll(Collection<?> collection) {
		// Matches are collected before super.removeAll runs, since they are gone afterwards;
		// duplicates are kept, so removing {a} from [a, b, a] dispatches [a, a].
		List<E> removed = new ArrayList<E>();
		for (E element : this){
			if (collection.contains(element)){
				removed.add(element);
			}
		}
		if (super.removeAll(collection)){
			_removeSignal.dispatch(removed);
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public Signal<List<E>> getAddSignal() {
		return _addSignal;
	}

	@Override
	public Signal<List<E>> getRemoveSignal() {
		return _removeSignal;
	}
	
	@Override
	public Signal<List<E>> getReorderSignal() {
		return _reorderSignal;
	}
	
}
