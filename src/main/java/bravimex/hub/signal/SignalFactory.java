/*
 * Creates signals that hold their handlers in a weak map from each handler to a
 * remove-after-dispatch flag. add stores false and addOnce stores true. dispatch copies the
 * handlers under the lock, drops the one-shot entries, then calls each copy outside the lock.
 */
package bravimex.hub.signal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SignalFactory
{
	public static class SignalImpl<T> implements Signal<T>
	{
		/**
		 * Keys are weak, so a handler that nothing else references can be garbage collected and
		 * silently stop receiving events. Adding a handler again only overwrites its flag.
		 */
		private WeakHashMap<Signal.Handler<T>, Boolean> _listeners; // <Handler, Remove?>

		private SignalImpl()
		{
			_listeners = new WeakHashMap<Signal.Handler<T>, Boolean>();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void add(final Signal.Handler<T> listener)
		{
			synchronized (this)
			{
				_listeners.put(listener, false);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void addOnce(final Signal.Handler<T> listener)
		{
			synchronized (this)
			{
				_listeners.put(listener, true);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void remove(final Signal.Handler<T> listener)
		{
			synchronized (this)
			{
				_listeners.remove(listener);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void removeAll()
		{
			synchronized (this)
			{
				_listeners.clear();
			}
		}

		public void dispatch(T event)
		{
			// Because the copy is taken first, handlers added or removed during a dispatch affect
			// only later dispatches. Call order follows the map's iteration order, not the order
			// of registration.
			List<Handler<T>> listenersCopy = new ArrayList<Handler<T>>();

			synchronized (this)
			{
				Iterator<Map.Entry<Handler<T>, Boolean>> iterator = _listeners.entrySet().iterator();
			
				while (iterator.hasNext())
				{
					Map.Entry<Handler<T>, Boolean> entry = iterator.next();

					// Handlers are copied so they are notified outside the lock
					// and may modify the signal within their handler methods
					listenersCopy.add(entry.getKey());
	
					// Remove those who need to
					if (entry.getValue().booleanValue())
					{
						iterator.remove();
					}
				}
			}

			// Notify the copied handlers
			for (Signal.Handler<T> listener : listenersCopy)
			{
				listener.onDispatch(event);
			}
		}
	}

	@Inject
	public SignalFactory()
	{
	}

	public <T> SignalImpl<T> createSignal()
	{
		return new SignalImpl<T>();
	}
}
