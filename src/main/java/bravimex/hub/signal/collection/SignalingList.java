package bravimex.hub.signal.collection;

import bravimex.hub.signal.Signal;

import java.util.List;

/**
 * Interface for a list that dispatches signals when elements are added or
 * removed, and offers a signal for reordering.
 */
public interface SignalingList<E> extends Iterable<E>{
	/**
	 * Each signal carries the affected elements as a list, not their positions.
	 */
	Signal<List<E>> getAddSignal();
	Signal<List<E>> getRemoveSignal();
	Signal<List<E>> getReorderSignal();
	E get(int location);
	int size();
	<T> T[] toArray(T[] array);
}
