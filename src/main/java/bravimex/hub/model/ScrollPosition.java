/*
 * Immutable, serializable value of four ints describing a scroll state. Equality and hashing go
 * field by field, so two positions built from the same numbers are interchangeable.
 */
package bravimex.hub.model;

import java.io.Serializable;

/**
 * Where a folio or an article is scrolled to: the offset in pixels, the first and last visible
 * item and the item that has the focus.
 */
public class ScrollPosition implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Every field is zero, and because equals compares values, any new ScrollPosition(0, 0, 0, 0)
	 * equals it.
	 */
	public static final ScrollPosition BEGINNING = new ScrollPosition(0, 0, 0, 0);

	private final int _offset;
	private final int _firstIndex;
	private final int _lastIndex;
	private final int _focusIndex;

	public ScrollPosition(int offset, int firstIndex, int lastIndex, int focusIndex) {
		_offset = offset;
		_firstIndex = firstIndex;
		_lastIndex = lastIndex;
		_focusIndex = focusIndex;
	}

	public int getOffset() {
		return _offset;
	}

	public int getFirstIndex() {
		return _firstIndex;
	}

	public int getLastIndex() {
		return _lastIndex;
	}

	public int getFocusIndex() {
		return _focusIndex;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ScrollPosition)) {
			return false;
		}
		ScrollPosition p = (ScrollPosition) o;
		return _offset == p._offset && _firstIndex == p._firstIndex && _lastIndex == p._lastIndex
				&& _focusIndex == p._focusIndex;
	}

	@Override
	public int hashCode() {
		// Folds the fields in declaration order with multiplier 31 and wraps on overflow: (1, 2,
		// 3, 4) gives ((1*31+2)*31+3)*31+4 = 31810.
		return ((_offset * 31 + _firstIndex) * 31 + _lastIndex) * 31 + _focusIndex;
	}

	@Override
	public String toString() {
		return "ScrollPosition(" + _offset + ", " + _firstIndex + ", " + _lastIndex + ", " + _focusIndex + ")";
	}
}
