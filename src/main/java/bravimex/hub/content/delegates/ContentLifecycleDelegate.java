package bravimex.hub.content.delegates;

import bravimex.hub.content.IContent;
import bravimex.hub.content.LoadPriority;
import bravimex.hub.folioview.controller.WindowLocation;
import bravimex.hub.signal.Signal;
import bravimex.hub.signal.SignalFactory;

import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * Basic implementation to handle content lifecycle and event dispatching.
 *
 */
public class ContentLifecycleDelegate implements IContentLifecycle
{
	protected final IContent _content;
	
	protected final LoadPriority.ContentType _contentType;
	
	protected LoadPriority _loadPriority;
	
	/**
	 * Starts OUTSIDE. onExitFar moves it to EXIT_FAR, which ranks below OUTSIDE in LifecycleState,
	 * so ordinal checks treat both as out of range.
	 */
	protected LifecycleState _state = LifecycleState.OUTSIDE;
	
	protected WindowLocation _location = null;
	
	protected boolean _isFocused = false;
	
	/**
	 * Holds each blocker once, so adding the same blocker twice needs only one removal. The view
	 * stays hidden while this set is non-empty.
	 */
	protected final Set<Object> _visibilityBlockers = new HashSet<Object>();
	
	protected ReadyState _readyState = ReadyState.NONE;
	
	private final Object _readyStateLock = new Object();
	
	private final SignalFactory.SignalImpl<IContent> _readyToDisplaySignal;
	
	/**
	 * Mirrors the handlers on _readyToDisplaySignal, so a handler is added to the signal at most
	 * once and is removed only if it was added here.
	 */
	private final Set<Signal.Handler<IContent>> _readyToDisplayHandlers;
	
	private final SignalFactory.SignalImpl<Integer> _changingVisibilitySignal;
	
	public ContentLifecycleDelegate(IContent content, LoadPriority.ContentType contentType, SignalFactory signalFactory)
	{
		_content = content;
		_contentType = contentType;
		_readyToDisplaySignal = signalFactory.createSignal();
		_readyToDisplayHandlers = new HashSet<Signal.Handler<IContent>>();
		_changingVisibilitySignal = signalFactory.createSignal();
	}
	
	/*
	 * @see bravimex.hub.content.delegates.IContentLifecycle#onOutside()
	 */
	@Override
	public void onOutside()
	{
		_state = LifecycleState.OUTSIDE;
		_location = null;
	}
	
	/*
	 * @see bravimex.hub.content.delegates.IContentLifecycle#onFar(int, bravimex.hub.folioview.controller.WindowLocation)
	 */
	@Override
	public void onFar(int secondsUntilInView, WindowLocation location)
	{
		_state = LifecycleState.FAR;
		_location = location;
		updateLoadPriority(secondsUntilInView);
	}
	
	protected void updateLoadPriority(int secondsUntilInView)
	{
		// Builds a new LoadPriority only when a field differs, so repeated calls with the same
		// state and seconds keep the same instance. For example, onNear(3) twice keeps one object;
		// a later onNear(2) replaces it.
		if (null == _loadPriority || _loadPriority.getContentType() != _contentType || _loadPriority.getLifecycleState() != _state
				|| _loadPriority.getSubPriority() != secondsUntilInView)
		{
			_loadPriority = new LoadPriority(_contentType, _state, secondsUntilInView);
		}
	}
	
	/*
	 * @see bravimex.hub.content.delegates.IContentLifecycle#onNear(int, bravimex.hub.folioview.controller.WindowLocation)
	 */
	@Override
	public void onNear(int secondsUntilInView, WindowLocation location)
	{
		_state = LifecycleState.NEAR;
		_location = location;
		updateLoadPriority(secondsUntilInView);
	}
	
	/*
	 * @see bravimex.hub.content.delegates.IContentLifecycle#onInView()
	 */
	@Override
	public void onInView()
	{
		_state = LifecycleState.IN_VIEW;
		_location = WindowLocation.IN_VIEW;
		// In view means zero seconds remain, which gives the sub-priority of 0.
		updateLoadPriority(0);
	}
	
	/*
	 * @see bravimex.hub.content.delegates.IContentLifecycle#onExitFar()
	 */
	@Override
	public void onExitFar()
	{
		_state = LifecycleState.EXIT_FAR;
		
		_location = null;
		// getLoadPriority returns null from here until the next onFar, onNear or onInView.
		_loadPriority = null;
		
		// Remove any handlers attached to the "ready to display" signal since attempting to watch this content in the future will require and re-registration
		// to the signal.
		_readyToDisplaySignal.removeAll();
		// Cleared together with the signal, so a handler removed here can be added again later and
		// reach the signal.
		_readyToDisplayHandlers.clear();
	}
	
	/*
	 * @see bravimex.hub.content.delegates.IContentLifecycle#onFocus()
	 */
	@Override
	public void onFocus()
	{
		_isFocused = true;
	}
	
	/*
	 * @see bravimex.hub.content.delegates.IContentLifecycle#onUnfocus()
	 */
	@Override
	public void onUnfocus()
	{
		_isFocused = false;
	}
	
	/*
	 * @see bravimex.hub.content.delegates.IContentLifecycle#getLifecycleState()
	 */
	@Override
	synchronized public LifecycleState getLifecycleState()
	{
		return _state;
	}
	
	/*
	 * Returns the most recent window location of this content.
	 */
	synchronized public WindowLocation getWindowLocation()
	{
		return _location;
	}
	
	/*
	 * @see bravimex.hub.content.delegates.IContentLifecycle#isFocused()
	 */
	@Override
	synchronized public boolean isFocused()
	{
		return _isFocused;
	}
	
	/*
	 * @see bravimex.hub.content.delegates.IContentLifecycle#setReadyState(bravimex.hub.content.delegates.IContentLifecycle.ReadyState)
	 */
	@Override
	public void setReadyState(ReadyState readyState)
	{
		synchronized (_readyStateLock)
		{
			// Dispatches only on an actual change, so setting the same state twice notifies once.
			// Handlers receive the content, not the new state, and read it through getReadyState.
			if (_readyState != readyState)
			{
				_readyState = readyState;
				
				// Alert ready to display listeners of the ready state.
				_readyToDisplaySignal.dispatch(_content);
			}
		}
	}
	
	/*
	 * Returns the current load priority of this content.
	 */
	synchronized public LoadPriority getLoadPriority()
	{
		return _loadPriority;
	}
	
	/*
	 * @see bravimex.hub.content.delegates.IContentLifecycle#addReadyToDisplayHandler(bravimex.hub.signal.Signal.Handler)
	 */
	@Override
	public void addReadyToDisplayHandler(Signal.Handler<IContent> handler)
	{
		if (_readyToDisplayHandlers.add(handler))
		{
			_readyToDisplaySignal.add(handler);
		}
	}
	
	/*
	 * @see bravimex.hub.content.delegates.IContentLifecycle#removeReadyToDisplayHandler(bravimex.hub.signal.Signal.Handler)
	 */
	@Override
	public void removeReadyToDisplayHandler(Signal.Handler<IContent> handler)
	{
		if (_readyToDisplayHandlers.remove(handler))
		{
			_readyToDisplaySignal.remove(handler);
		}
	}
	
	/*
	 * @see bravimex.hub.content.delegates.IContentLifecycle#getReadyState()
	 */
	@Override
	public ReadyState getReadyState()
	{
		synchronized (_readyStateLock)
		{
			return _readyState;
		}
	}
	
	/*
	 * @see bravimex.hub.content.delegates.IContentLifecycle#addVisibilityBlocker(java.lang.Object)
	 */
	@Override
	public boolean addVisibilityBlocker(Object visibilityBlocker)
	{
		// Add the blocker and hide the view if this is the first blocker.
		boolean result = false;
		// True only on the change from zero blockers to one. For example, adding A and then B
		// hides the view on A and returns false for B.
		if (_visibilityBlockers.add(visibilityBlocker) && _visibilityBlockers.size() == 1)
		{
			setContentVisibility(visibilityBlocker, View.INVISIBLE);
			result = true;
		}
		
		return result;
	}
	
	/*
	 * @see bravimex.hub.content.delegates.IContentLifecycle#removeVisibilityBlocker(java.lang.Object)
	 */
	@Override
	public boolean removeVisibilityBlocker(Object visibilityBlocker)
	{
		// Remove the blocker and show the view if there are no remaining blockers.
		boolean result = false;
		// True only when the last blocker leaves. Removing an unknown blocker returns false and
		// changes nothing.
		if (_visibilityBlockers.remove(visibilityBlocker) && _visibilityBlockers.isEmpty())
		{
			setContentVisibility(visibilityBlocker, View.VISIBLE);
			result = true;
		}
		
		return result;
	}
	
	protected void setContentVisibility(Object visibilityBlocker, int visibility)
	{
		// The view is updated before listeners are told, so handlers see the new visibility.
		_content.getView().setVisibility(visibility);
		
		// Notify listeners of this view's change in visibility.
		_changingVisibilitySignal.dispatch(visibility);
	}
	
	/*
	 * @see bravimex.hub.content.delegates.IContentLifecycle#getChangingVisibilitySignal()
	 */
	@Override
	public Signal<Integer> getChangingVisibilitySignal()
	{
		return _changingVisibilitySignal;
	}
}
