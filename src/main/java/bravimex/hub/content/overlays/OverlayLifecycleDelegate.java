/*
 * Adds auto-start and binding-service registration to the shared content lifecycle for top-level
 * overlays. Auto-start calls the onAutoStart hook, which is empty here, once the content is in
 * view, focused and unblocked, either at once or after a delay on the executor. Scrolling near or
 * far, exiting far, pausing a FolioActivity and starting manually all cancel it. The overlay is
 * registered with the binding service on in-view, near and far events and unregistered on exit
 * far, which also removes the pause handler added in the constructor.
 */
package bravimex.hub.content.overlays;

import bravimex.hub.content.LoadPriority;
import bravimex.hub.content.delegates.ContentLifecycleDelegate;
import bravimex.hub.content.delegates.IContentLifecycle;
import bravimex.hub.content.overlays.binding.OverlayBindingActionService;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.foliomodel.Overlay;
import bravimex.hub.folioview.FolioActivity;
import bravimex.hub.folioview.controller.WindowLocation;
import bravimex.hub.model.Article;
import bravimex.hub.signal.Signal;
import bravimex.hub.signal.SignalFactory;
import bravimex.hub.utils.ActivityLifecycleService;

import android.app.Activity;

import java.util.concurrent.Executor;

/**
 * Lifecycle panel delegate for top level overlays.
 *
 */
public class OverlayLifecycleDelegate extends ContentLifecycleDelegate
{
	/**
	 * Constructor
	 *
	 * @param content
	 *            the content view
	 * @param bindingService
	 *            the OverlayBindingActionService to coordinate with if necessary
	 * @param autoStart
	 *            whether or not the content should call onAutoStart()
	 * @param executor
	 *            executor to run tasks on if the onAutoStart() method must be handled asynchronously
	 */
	public OverlayLifecycleDelegate(IOverlayView content, OverlayBindingActionService bindingService, boolean autoStart, int autoStartDelay, Executor executor, ActivityLifecycleService activityLifecycleService, SignalFactory signalFactory)
	{
		super(content, LoadPriority.ContentType.OVERLAY, signalFactory);

		this._bindingService = bindingService;
		this._autoStart = autoStart;
		this._autoStartDelay = autoStartDelay;
		this._executor = executor;

		if (activityLifecycleService != null)
		{
			this._activityLifecycleService = activityLifecycleService;
			// The handler is kept in a field so onExitFar can remove this exact instance. Pauses
			// of any activity that is not a FolioActivity are ignored.
			this._activityPausedHandler = new Signal.Handler<Activity>() {

				@Override
				public void onDispatch(Activity activity)
				{
					if (activity instanceof FolioActivity)
					{
						OverlayLifecycleDelegate.this.cancelAutoStart();
					}
				}
			};

			activityLifecycleService.getActivityPausedSignal().add(this._activityPausedHandler);
		}
		else
		{
			this._activityLifecycleService = null;
			this._activityPausedHandler = null;
		}
	}

	/**
	 * Alternate constructor without an OverlayBindingActionService.
	 */
	public OverlayLifecycleDelegate(IOverlayView content, boolean autoStart, int autoStartDelay, Executor executor, ActivityLifecycleService activityLifecycleService, SignalFactory signalFactory)
	{
		this(content, (OverlayBindingActionService) null, autoStart, autoStartDelay, executor, activityLifecycleService, signalFactory);
	}

	/**
	 * Alternate constructor that cannot auto-start.
	 */
	public OverlayLifecycleDelegate(IOverlayView content, OverlayBindingActionService bindingService, SignalFactory signalFactory)
	{
		// autoStart is false here, so nothing is ever auto-started and the null executor is never
		// used.
		this(content, bindingService, false, 0, null, null, signalFactory);
	}

	// MARK: - IContentLifecycle methods

	@Override
	public void onInView()
	{
		// Registration runs before the base class handles the event and autoStart runs after it,
		// so canAutoStart sees the state the base class leaves.
		this.registerWithBindingService();
		super.onInView();
		this.autoStart();
	}

	// MARK: - Content state change callbacks

	public void onAutoStart()
	{
	}

	public void manuallyStart()
	{
		// When in view, a pending start is cancelled. If the starter already ran, cancel returns
		// false and the starter is kept, so autoStart does not fire again.
		if (this._state != IContentLifecycle.LifecycleState.IN_VIEW)
		{
			DpsLog.e(DpsLogCategory.OVERLAYS, "OverlayLifecycleDelegate.manuallyStart(%s) _state(%s) != LifecycleState.IN_VIEW", this._content.getClass().getSimpleName(), this._state);
		}
		else
		{
			this.cancelAutoStart();
		}
	}

	// MARK: - Scroll callbacks

	@Override
	public void onNear(int distance, WindowLocation windowLocation)
	{
		this.registerWithBindingService();
		super.onNear(distance, windowLocation);
		this.cancelAutoStart();
	}

	@Override
	public void onFar(int distance, WindowLocation windowLocation)
	{
		this.registerWithBindingService();
		super.onFar(distance, windowLocation);
		this.cancelAutoStart();
	}

	@Override
	public void onExitFar()
	{
		super.onExitFar();
		this.cancelAutoStart();
		this.unregisterWithBindingService();

		if (this._activityLifecycleService != null)
		{
			// A delegate built without an ActivityLifecycleService has no handler to remove.
			this._activityLifecycleService.getActivityPausedSignal().remove(this._activityPausedHandler);
		}
	}

	// MARK: - Focus callbacks

	@Override
	public void onFocus()
	{
		super.onFocus();
		this.autoStart();
	}

	@Override
	public void onUnfocus()
	{
		super.onUnfocus();
		// Unlike cancelAutoStart, this clears the starter even after it has run. A start, then an
		// unfocus, then a focus therefore gives a second onAutoStart.
		this.resetAutoStart();
	}

	// MARK: - Visibility blockers

	@Override
	public boolean removeVisibilityBlocker(Object blocker)
	{
		boolean result = super.removeVisibilityBlocker(blocker);

		// Removing a blocker can make canAutoStart true, so the start is retried. The base result
		// is returned unchanged.
		this.autoStart();

		return result;
	}

	// MARK: - Private methods

	private DelayedStarter _starter;
	private boolean _autoStart;
	private int _autoStartDelay;
	private Executor _executor;
	private OverlayBindingActionService _bindingService;
	private final ActivityLifecycleService _activityLifecycleService;
	private final Signal.Handler<Activity> _activityPausedHandler;

	/**
	 * The delayed starter rechecks only state and focus, not blockers.
	 */
	protected boolean canAutoStart()
	{
		// Only auto-start when in view, focused and not blocked.
		return this._state == IContentLifecycle.LifecycleState.IN_VIEW && this._isFocused && this._visibilityBlockers.isEmpty();
	}

	private void autoStart()
	{
		// The null check on _starter allows at most one starter until it is cancelled or reset.
		if (this._autoStart && this._starter == null && this.canAutoStart())
		{
			// A zero or negative delay runs on the executor if there is one, otherwise on the
			// calling thread. A positive delay always goes to the executor, which then must not be
			// null.
			if (this._autoStartDelay <= 0)
			{
				// run immediately
				this._starter = new DelayedStarter(0);

				if (this._executor != null)
				{
					this._executor.execute(this._starter);
				}
				else // run on the calling thread
				{
					this._starter.run();
				}
			}
			else
			{
				// run as an async delayed task
				this._starter = new DelayedStarter(this._autoStartDelay);
				this._executor.execute(this._starter);
			}
		}
	}

	protected void resetAutoStart()
	{
		if (this._starter != null)
		{
			this._starter.cancel();
			this._starter = null;
		}
	}

	private void cancelAutoStart()
	{
		// The starter is dropped only if cancel reports that it had not started.
		if (this._starter != null && this._starter.cancel())
		{
			this._starter = null;
		}
	}

	private class DelayedStarter implements Runnable
	{
		private boolean _canceled = false;
		private boolean _hasStarted = false;
		private int _delay;

		public DelayedStarter(int delay)
		{
			this._delay = delay;
		}

		@Override
		public synchronized void run()
		{
			if (this._delay > 0)
			{
				// wait releases this object's monitor, so cancel can enter and its notifyAll ends
				// the wait early. With a 500 ms delay cancelled after 200 ms, run wakes at about
				// 200 ms, sees _canceled and does nothing. An interrupt also ends the wait and
				// falls through to the same checks.
				try
				{
					//noinspection WaitWhileHoldingTwoLocks
					this.wait(this._delay);
				}
				catch (InterruptedException e)
				{
				}
			}

			if (!this._canceled && OverlayLifecycleDelegate.this._state == IContentLifecycle.LifecycleState.IN_VIEW && OverlayLifecycleDelegate.this._isFocused)
			{
				// The monitor is held while onAutoStart runs, so a concurrent cancel waits for it
				// to finish and then returns false.
				this._hasStarted = true;
				OverlayLifecycleDelegate.this.onAutoStart();
			}
		}

		public synchronized boolean cancel()
		{
			this._canceled = true;
			this.notifyAll();
			return !this._hasStarted;
		}
	}

	private void registerWithBindingService()
	{
		if (this._bindingService != null)
		{
			// The content passed to the constructors is an IOverlayView, which these casts rely
			// on.
			Article article = ((IOverlayView) this._content).getArticle();
			Overlay overlayData = ((IOverlayView) this._content).getData();

			this._bindingService.registerOverlay(article, overlayData, this._content.getView());
		}
	}

	private void unregisterWithBindingService()
	{
		if (this._bindingService != null)
		{
			Article article = ((IOverlayView) this._content).getArticle();
			Overlay overlayData = ((IOverlayView) this._content).getData();

			this._bindingService.unregisterOverlay(article, overlayData);
		}
	}
}
