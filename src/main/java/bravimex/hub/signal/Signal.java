package bravimex.hub.signal;

/**
 * A messaging and event handling class.
 */
public interface Signal<T>
{
	/**
	 * Generic interface for signal handlers.
	 *
	 * <pre>
	 * signal.add(new Handler&lt;Foo&gt;()
	 * {
	 * 	public void onDispatch(Foo value)
	 * 	{
	 * 		// Process the dispatched value.
	 * 	}
	 * });
	 * </pre>
	 */
	public interface Handler<T>
	{
		/**
		 * SignalImpl calls this outside its lock, so a handler may add or remove listeners on the
		 * same signal while handling an event.
		 */
		public void onDispatch(T value);
	}

	/**
	 * This creates a persistent event listener. Each time an event is dispatched
	 * it calls the Signal.Handler's onDispatch method.
	 */
	public abstract void add(Signal.Handler<T> listener);

	/**
	 * This creates a temporary event listener. The listener will be called only
	 * once the next time an event is dispatched, after which it will be
	 * automatically removed.
	 */
	public abstract void addOnce(Signal.Handler<T> listener);

	/**
	 * Removes a previously registered listener.
	 */
	public abstract void remove(Signal.Handler<T> listener);

	/**
	 * Removes all the listeners added to the signal.
	 */
	public abstract void removeAll();
}
