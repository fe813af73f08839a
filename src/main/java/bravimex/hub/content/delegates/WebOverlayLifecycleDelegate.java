package bravimex.hub.content.delegates;

import bravimex.hub.content.overlays.OverlayLifecycleDelegate;
import bravimex.hub.content.overlays.web.WebOverlayView;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.folioview.controller.WindowLocation;
import bravimex.hub.signal.SignalFactory;
import bravimex.hub.utils.ActivityLifecycleService;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import java.util.concurrent.Executor;

/**
 * Implementation for handling content lifecycle of an {@link WebOverlayView}.
 *
 */
public class WebOverlayLifecycleDelegate extends OverlayLifecycleDelegate
{
	private final WebOverlayView _webOverlayView;
	
	/**
	 * Stored here as well as passed to the superclass, for the load decisions made in this class.
	 */
	private final boolean _shouldAutoStart;
	
	private final int _autoStartDelay;
	
	private final Object _loadContentLock = new Object();
	
	private Runnable _loadRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			_webOverlayView.loadContent();
		}
	};
	
	private Runnable _unloadRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			_webOverlayView.unloadContent();
		}
	};
	
	/**
	 * Constructs a new delegate for handling content lifecycle of an {@link WebOverlayView}. The constructor has package-level visibility. This class should
	 * be created using a {@link ContentLifecycleDelegateFactory}.
	 * 
	 * @param webOverlayView
	 * @param shouldAutoStart
	 * @param autoStartDelay
	 * @param executor
	 * @param activityLifecycleService
	 * @param signalFactory 
	 */
	WebOverlayLifecycleDelegate(WebOverlayView webOverlayView, boolean shouldAutoStart, int autoStartDelay, Executor executor,
			ActivityLifecycleService activityLifecycleService, SignalFactory signalFactory)
	{
		super(webOverlayView, shouldAutoStart, autoStartDelay, executor, activityLifecycleService, signalFactory);
		
		_webOverlayView = webOverlayView;
		_autoStartDelay = autoStartDelay;
		_shouldAutoStart = shouldAutoStart;
	}
	
	/*
	 * @see bravimex.hub.content.overlays.OverlayLifecycleDelegate#onAutoStart()
	 */
	@Override
	public void onAutoStart()
	{
		super.onAutoStart();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onAutoStart()");
		
		// Tracking and loading happen only when auto-start is enabled. Otherwise the superclass
		// call is the only effect.
		if (_shouldAutoStart)
		{
			_webOverlayView.getTracker().trackStart(true);
			
			loadContent();
		}
	}
	
	/*
	 * @see bravimex.hub.content.overlays.OverlayLifecycleDelegate#canAutoStart()
	 */
	@Override
	protected boolean canAutoStart()
	{
		// A blocker set holding only this overlay view still allows auto-start, and any other
		// blocker prevents it. For example, {view} gives true and {view, other} gives false.
		return _state == IContentLifecycle.LifecycleState.IN_VIEW && _isFocused
				&& (_visibilityBlockers.isEmpty() || (_visibilityBlockers.size() == 1 && _visibilityBlockers.contains(_webOverlayView)));
	}
	
	/*
	 * @see bravimex.hub.content.delegates.ContentLifecycleDelegate#onInView()
	 */
	@Override
	public void onInView()
	{
		super.onInView();
		
		DpsLog.d(DpsLogCategory.WEBVIEW, "onInView()");
		
		// If we're immediately auto starting, load the content immediately. Otherwise set our content to be "full load".
		if (_shouldAutoStart && _autoStartDelay == 0)
		{
			loadContent();
		}
		else
		{
			setReadyState(IContentLifecycle.ReadyState.FULL);
		}
	}
	
	/*
	 * @see bravimex.hub.content.delegates.ContentLifecycleDelegate#onNear(int, bravimex.hub.folioview.controller.WindowLocation)
	 */
	@Override
	public void onNear(int secondsUntilInView, WindowLocation location)
	{
		// Read before super.onNear overwrites it, so the check below sees the previous state.
		// IN_VIEW is the only state above NEAR, so only leaving view hides the keyboard.
		IContentLifecycle.LifecycleState state = _state;
		super.onNear(secondsUntilInView, location);
		DpsLog.d(DpsLogCategory.WEBVIEW, "onNear()");
		
		// Hide the keyboard and release focus when leaving the in-view state.
		if (state.ordinal() > IContentLifecycle.LifecycleState.NEAR.ordinal())
		{
			InputMethodManager imm = (InputMethodManager) _webOverlayView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(_webOverlayView.getWindowToken(), 0);
			_webOverlayView.clearFocus();
		}
		
		if (_shouldAutoStart && _autoStartDelay == 0)
		{
			loadContent();
		}
	}
	
	@Override
	/**
	 * Cleans up state and resources.
	 */
	public void onOutside()
	{
		// Captured before super.onOutside resets it. Coming from OUTSIDE or EXIT_FAR posts no
		// unload, but auto-start is still reset.
		IContentLifecycle.LifecycleState state = _state;
		super.onOutside();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside()");
		
		// Unload only if the content was previously within range.
		if (state.ordinal() > IContentLifecycle.LifecycleState.OUTSIDE.ordinal())
		{
			unloadContent();
		}
		
		resetAutoStart();
	}
	
	@Override
	/**
	 * Cleans up state and resources.
	 */
	public void onExitFar()
	{
		super.onExitFar();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar()");
		
		unloadContent();
		
		resetAutoStart();
	}
	
	/*
	 * @see bravimex.hub.content.delegates.ContentLifecycleDelegate#onUnfocus()
	 */
	@Override
	public void onUnfocus()
	{
		super.onUnfocus();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus()");
		
		// Keeps the page, with a forced reload, only when in range and auto-starting with zero
		// delay. Every other case unloads, including in-range content without immediate
		// auto-start.
		if (_state.ordinal() > IContentLifecycle.LifecycleState.OUTSIDE.ordinal() && _shouldAutoStart && _autoStartDelay == 0)
		{
			_webOverlayView.forceNextReload(); // Next call to loadContent will guarantee a fresh page.
		}
		else
		{
			unloadContent();
		}
	}
	
	/**
	 * Loads the content of the web view.
	 */
	private void loadContent()
	{
		postExclusively(_loadRunnable);
	}
	
	/**
	 * Unloads the content of the web view.
	 */
	private void unloadContent()
	{
		postExclusively(_unloadRunnable);
	}
	
	/**
	 * This post method will attempt to ensure that one runnable is running/pending at a time
	 */
	private void postExclusively(Runnable code)
	{
		// Cancel and post happen under one lock, so no second runnable can slip in between the
		// steps.
		synchronized (_loadContentLock)
		{
			removeSupercededCallbacks();
			_webOverlayView.post(code);
		}
	}
	
	/**
	 * This method will ensure that only the latest callback runs.
	 */
	private void removeSupercededCallbacks()
	{
		// Both are removed whichever is posted next, so only the most recent load or unload
		// request runs.
		_webOverlayView.removeCallbacks(_unloadRunnable);
		_webOverlayView.removeCallbacks(_loadRunnable);
	}
}
