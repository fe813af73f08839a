package bravimex.hub.utils;

import android.util.SparseArray;

import java.util.HashSet;
import java.util.Set;

/**
 * Static helpers for collections.
 */
public class CollectionUtils {

	/**
	 * A new, modifiable set of the array's values.
	 */
	public static <T> Set<T> sparseArrayToSet(SparseArray<T> array) {
		Set<T> set = new HashSet<T>();
		for (int i = 0; i < array.size(); i++) {
			set.add(array.valueAt(i));
		}
		return set;
	}
}
