package bravimex.hub.utils;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Walks a list outward from a start index. With OUTWARD_HIGH_INDEX_FIRST and start 5 the order
 * is 5, 6, 4, 7, 3, ...; once one end of the list is reached, the other side goes on alone.
 * With wrap, indices past either end continue from the other end, and every item is visited
 * once.
 */
public class DpsIterator<T> implements Iterator<T> {

	public enum TraversalType {
		OUTWARD_HIGH_INDEX_FIRST
	}

	private final List<T> _list;
	private final int _start;
	private final boolean _wrap;

	/** Position in the offset sequence 0, +1, -1, +2, -2, ... */
	private int _step = 0;
	private int _returned = 0;
	private int _nextIndex = -1;

	public DpsIterator(List<T> list, int start, TraversalType traversalType, boolean wrap) {
		_list = list;
		_start = start;
		_wrap = wrap;
		findNext();
	}

	@Override
	public boolean hasNext() {
		return _nextIndex >= 0;
	}

	/**
	 * The list index of the item that next() returns, or -1 when there is none.
	 */
	public int getIndexOfNextItem() {
		return _nextIndex;
	}

	@Override
	public T next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		T item = _list.get(_nextIndex);
		_returned++;
		_step++;
		findNext();
		return item;
	}

	private void findNext() {
		int size = _list.size();
		_nextIndex = -1;
		if (_wrap) {
			if (_returned < size) {
				_nextIndex = (((_start + offset(_step)) % size) + size) % size;
			}
			return;
		}
		// Steps outside the list are skipped until both sides have run past its ends.
		while (_start + (_step + 1) / 2 < size || _start - _step / 2 >= 0) {
			int index = _start + offset(_step);
			if (index >= 0 && index < size) {
				_nextIndex = index;
				return;
			}
			_step++;
		}
	}

	/** 0, +1, -1, +2, -2, ... for steps 0, 1, 2, 3, 4, ... */
	private static int offset(int step) {
		return (step % 2 == 1) ? (step + 1) / 2 : -(step / 2);
	}
}
