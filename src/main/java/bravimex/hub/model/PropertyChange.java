package bravimex.hub.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One property of an object that changed, with its old and new values. Lists of them are what
 * the model's changed signals carry.
 */
public class PropertyChange<T> {

	private final T _changedObject;
	private final String _propertyName;
	private final Object _oldValue;
	private final Object _newValue;

	@SuppressWarnings("unchecked")
	public PropertyChange(Object changedObject, String propertyName, Object oldValue, Object newValue) {
		_changedObject = (T) changedObject;
		_propertyName = propertyName;
		_oldValue = oldValue;
		_newValue = newValue;
	}

	/**
	 * @return a list that holds this one change and can take more
	 */
	public static <T> List<PropertyChange<T>> createList(Object changedObject, String propertyName,
			Object oldValue, Object newValue) {
		List<PropertyChange<T>> list = new ArrayList<PropertyChange<T>>();
		list.add(new PropertyChange<T>(changedObject, propertyName, oldValue, newValue));
		return list;
	}

	public T getChangedObject() {
		return _changedObject;
	}

	public String getPropertyName() {
		return _propertyName;
	}

	public Object getOldValue() {
		return _oldValue;
	}

	public Object getNewValue() {
		return _newValue;
	}

	@Override
	public String toString() {
		return _propertyName + ": " + _oldValue + " -> " + _newValue;
	}
}
