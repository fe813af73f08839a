package bravimex.hub.content.overlays.binding;

import bravimex.hub.content.delegates.IContentLifecycle;
import bravimex.hub.content.overlays.IOverlayView;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.foliomodel.BindableOverlay;
import bravimex.hub.foliomodel.IOverlayBinding;
import bravimex.hub.foliomodel.MatchOverlayBinding;
import bravimex.hub.foliomodel.OnEventOverlayBinding;
import bravimex.hub.foliomodel.Overlay;
import bravimex.hub.model.Article;
import bravimex.hub.model.Folio;
import bravimex.hub.signal.Signal;
import bravimex.hub.utils.concurrent.BackgroundExecutor;
import bravimex.hub.utils.concurrent.ThreadUtils;

import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Knows the overlay views of the current folio by article and overlay id, and runs their bindings.
 * An event of a bindable overlay (a click, or entering view) runs the actions of the matching event
 * bindings through the action scheduler. A property change of a bindable
 * overlay is checked against the match bindings, whose overlays are told whether they match.
 *
 * A binding with no target reacts to its own overlay; one with a target reacts to the overlay of
 * that id in the same article.
 */
@Singleton
public class OverlayBindingActionService
{
	/**
	 * Group actions block their slot until done, so a few run side by side and one long sequence
	 * does not hold up every other action.
	 */
	private static final int MAX_SIMULTANEOUS_TASKS = 4;

	private static final class Registration
	{
		final Article article;
		final Overlay overlay;
		final View view;
		/** The last value of each property the overlay reported. */
		final Map<String, String> properties = new HashMap<String, String>();
		/** Whether the overlay was in view when last checked. */
		boolean inView = false;
		/** Held here because signals keep their handlers weakly. */
		Signal.Handler<IBindableOverlayView.Event> eventHandler;
		Signal.Handler<IBindableOverlayView.PropertyChange> propertyChangeHandler;

		Registration(Article article, Overlay overlay, View view)
		{
			this.article = article;
			this.overlay = overlay;
			this.view = view;
		}
	}

	private final OverlayActionTaskScheduler _scheduler;
	private final ThreadUtils _threadUtils;

	/** Article id, then overlay id. Guarded by this. */
	private final Map<String, Map<String, Registration>> _registrations = new HashMap<String, Map<String, Registration>>();

	private Folio _currentFolio = null;

	@Inject
	public OverlayBindingActionService(BackgroundExecutor executor, ThreadUtils threadUtils)
	{
		_scheduler = new OverlayActionTaskScheduler(executor, MAX_SIMULTANEOUS_TASKS);
		_threadUtils = threadUtils;
	}

	/**
	 * A new folio drops every registration and cancels every action of the previous one.
	 */
	public void setCurrentFolio(Folio folio)
	{
		synchronized (this)
		{
			if (folio == _currentFolio)
			{
				return;
			}
			_currentFolio = folio;
			_registrations.clear();
		}
		_scheduler.cancelAll();
	}

	/**
	 * Registering the same view again does nothing, so overlays may register at every lifecycle
	 * step. A bindable overlay gets its event and property handlers and registers its children.
	 * Each call also looks, once the caller's lifecycle step is done, whether the overlay has come
	 * into view, which fires its enter-view bindings.
	 */
	public void registerOverlay(Article article, Overlay overlay, View view)
	{
		if (article == null || overlay == null || overlay.id == null || view == null)
		{
			return;
		}

		final Registration registration = new Registration(article, overlay, view);
		Registration old;
		synchronized (this)
		{
			Map<String, Registration> overlays = _registrations.get(article.getId());
			if (overlays == null)
			{
				overlays = new HashMap<String, Registration>();
				_registrations.put(article.getId(), overlays);
			}
			old = overlays.get(overlay.id);
			if (old != null && old.view == view)
			{
				postEnterViewCheck(old);
				return;
			}
			overlays.put(overlay.id, registration);
		}
		postEnterViewCheck(registration);
		if (old != null)
		{
			detach(old);
		}

		DpsLog.v(DpsLogCategory.OVERLAYS, "Bindings - registered '%s' of article %s", overlay.id, article.getId());

		if (view instanceof IBindableOverlayView)
		{
			IBindableOverlayView bindable = (IBindableOverlayView) view;

			registration.eventHandler = new Signal.Handler<IBindableOverlayView.Event>()
			{
				@Override
				public void onDispatch(IBindableOverlayView.Event event)
				{
					onEvent(registration, event.type);
				}
			};
			bindable.getEventSignal().add(registration.eventHandler);

			registration.propertyChangeHandler = new Signal.Handler<IBindableOverlayView.PropertyChange>()
			{
				@Override
				public void onDispatch(IBindableOverlayView.PropertyChange change)
				{
					onPropertyChange(registration, change.name, change.value);
				}
			};
			bindable.getPropertyChangeSignal().add(registration.propertyChangeHandler);

			bindable.registerChildrenForBinding(this);

			// The overlay may have come after the ones it matches against, so it hears their
			// current values now.
			for (Registration source : registrationsOf(article))
			{
				for (Map.Entry<String, String> property : propertiesOf(source).entrySet())
				{
					applyMatchBindings(registration, source, property.getKey(), property.getValue());
				}
			}
		}
	}

	/**
	 * Removes the overlay's view and cancels its pending and running actions.
	 */
	public void unregisterOverlay(Article article, Overlay overlay)
	{
		if (article == null || overlay == null || overlay.id == null)
		{
			return;
		}

		Registration registration;
		synchronized (this)
		{
			Map<String, Registration> overlays = _registrations.get(article.getId());
			registration = overlays == null ? null : overlays.remove(overlay.id);
		}

		if (registration != null)
		{
			detach(registration);
			_scheduler.cancelTasksById(overlay.id);
			DpsLog.v(DpsLogCategory.OVERLAYS, "Bindings - unregistered '%s' of article %s", overlay.id, article.getId());
		}
	}

	/**
	 * The registered view of the overlay with this id in the article, or null.
	 */
	public synchronized View getOverlayById(Article article, String overlayId)
	{
		Map<String, Registration> overlays = article == null ? null : _registrations.get(article.getId());
		Registration registration = overlays == null ? null : overlays.get(overlayId);
		return registration == null ? null : registration.view;
	}

	// MARK: - Private

	/**
	 * Overlays register before their lifecycle delegate takes the new state, so the state is read
	 * afterwards, on the UI thread.
	 */
	private void postEnterViewCheck(final Registration registration)
	{
		_threadUtils.postOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				boolean inView = registration.view instanceof IOverlayView && ((IOverlayView) registration.view).getLifecycleDelegate()
						.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW;
				boolean entered;
				synchronized (OverlayBindingActionService.this)
				{
					Map<String, Registration> overlays = _registrations.get(registration.article.getId());
					if (overlays == null || overlays.get(registration.overlay.id) != registration)
					{
						return;
					}
					entered = inView && !registration.inView;
					registration.inView = inView;
				}
				if (entered)
				{
					onEvent(registration, OnEventOverlayBinding.Type.ENTERVIEW);
				}
			}
		}, 0, false);
	}

	private void detach(Registration registration)
	{
		if (registration.view instanceof IBindableOverlayView)
		{
			IBindableOverlayView bindable = (IBindableOverlayView) registration.view;
			if (registration.eventHandler != null)
			{
				bindable.getEventSignal().remove(registration.eventHandler);
			}
			if (registration.propertyChangeHandler != null)
			{
				bindable.getPropertyChangeSignal().remove(registration.propertyChangeHandler);
			}
			bindable.unregisterChildrenForBinding(this);
		}
	}

	private synchronized List<Registration> registrationsOf(Article article)
	{
		Map<String, Registration> overlays = _registrations.get(article.getId());
		return overlays == null ? new ArrayList<Registration>() : new ArrayList<Registration>(overlays.values());
	}

	private synchronized Map<String, String> propertiesOf(Registration registration)
	{
		return new HashMap<String, String>(registration.properties);
	}

	/**
	 * Whether a binding of the given overlay reacts to the source overlay.
	 */
	private static boolean isBoundTo(String bindingTarget, Registration owner, Registration source)
	{
		return bindingTarget == null ? owner == source : bindingTarget.equals(source.overlay.id);
	}

	private void onEvent(Registration source, OnEventOverlayBinding.Type type)
	{
		for (Registration owner : registrationsOf(source.article))
		{
			if (!(owner.overlay instanceof BindableOverlay) || !(owner.view instanceof IOverlayView))
			{
				continue;
			}
			for (IOverlayBinding binding : ((BindableOverlay) owner.overlay).bindings)
			{
				if (binding instanceof OnEventOverlayBinding)
				{
					OnEventOverlayBinding eventBinding = (OnEventOverlayBinding) binding;
					if (eventBinding.type == type && isBoundTo(eventBinding.target, owner, source))
					{
						Runnable task = OverlayActionTasks.createTaskForAction(eventBinding.action, (IOverlayView) owner.view,
								owner.overlay.id, type, this);
						if (task != null)
						{
							_scheduler.schedule(task, owner.overlay.id, type);
						}
					}
				}
			}
		}
	}

	private void onPropertyChange(Registration source, String name, String value)
	{
		synchronized (this)
		{
			source.properties.put(name, value);
		}
		for (Registration owner : registrationsOf(source.article))
		{
			applyMatchBindings(owner, source, name, value);
		}
	}

	private static void applyMatchBindings(Registration owner, Registration source, String name, String value)
	{
		if (!(owner.overlay instanceof BindableOverlay) || !(owner.view instanceof IBindableOverlayView))
		{
			return;
		}
		for (IOverlayBinding binding : ((BindableOverlay) owner.overlay).bindings)
		{
			if (binding instanceof MatchOverlayBinding)
			{
				MatchOverlayBinding match = (MatchOverlayBinding) binding;
				if (isBoundTo(match.target, owner, source) && name != null && name.equals(match.attributeToMatch))
				{
					boolean matched = value == null ? match.valueToMatch == null : value.equals(match.valueToMatch);
					((IBindableOverlayView) owner.view).handleMatch(match, matched);
				}
			}
		}
	}
}
