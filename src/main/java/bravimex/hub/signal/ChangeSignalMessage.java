/*
 * Signal payload for a value change: the base message's data is the new value, and the old value
 * is stored alongside it.
 */
package bravimex.hub.signal;

public class ChangeSignalMessage<T> extends SignalMessage<T>
{
	private T _oldValue;

	public ChangeSignalMessage(T oldValue, T newValue, Object sender)
	{
		super(newValue, sender);

		_oldValue = oldValue;
	}

	public T getNewValue()
	{
		return getData();
	}

	public T getOldValue()
	{
		return _oldValue;
	}
}
