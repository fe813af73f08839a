package bravimex.hub.content.delegates;

import bravimex.hub.content.IContent;
import bravimex.hub.folioview.controller.WindowLocation;
import bravimex.hub.signal.Signal;

/**
 * Interface encompassing basic implementation handling content lifecycle and event dispatching.
 *
 */
public interface IContentLifecycle
{
	/**
	 * Typical states for the lifecycle of content.
	 */
	public enum LifecycleState
	{
		/**
		 * Ranked from farthest to in view. Delegates compare ordinals against OUTSIDE and NEAR, so
		 * reordering these constants changes which states load, unload or release the keyboard.
		 * EXIT_FAR ranks lowest, below even OUTSIDE.
		 */
		EXIT_FAR,
		OUTSIDE,
		FAR,
		NEAR,
		IN_VIEW
	}
	
	/**
	 * Content loading states to determine ready to display criteria.
	 */
	public enum ReadyState
	{
		/**
		 * Ranked from nothing loaded to fully loaded. setReadyState dispatches to ready-to-display
		 * handlers only when the value actually changes between these constants.
		 */
		NONE,
		PARTIAL,
		FULL
	}
	
	/**
	 * Clean up state and resources.
	 */
	public abstract void onOutside();
	
	/**
	 * Set state and prepare for auto activation if applicable.
	 * 
	 * @param secondsUntilInView
	 * @param location
	 */
	public abstract void onFar(int secondsUntilInView, WindowLocation location);
	
	/**
	 * Prepare for auto activation if applicable.
	 * 
	 * @param secondsUntilInView
	 * @param location
	 */
	public abstract void onNear(int secondsUntilInView, WindowLocation location);
	
	/**
	 * Begin auto activation if applicable.
	 */
	public abstract void onInView();
	
	/**
	 * No events happening. Free memory and reset auto play.
	 */
	public abstract void onExitFar();
	
	/**
	 * Take focus immediately.
	 */
	public abstract void onFocus();
	
	/**
	 * Release focus immediately.
	 */
	public abstract void onUnfocus();
	
	/**
	 * Gets the current state of this content's lifecycle.
	 * 
	 * @return
	 */
	public abstract LifecycleState getLifecycleState();
	
	/**
	 * Returns whether the content has focus.
	 * 
	 * @return
	 */
	public abstract boolean isFocused();
	
	/**
	 * Sets the ready state of this content.
	 * 
	 * @param readyState
	 */
	public abstract void setReadyState(ReadyState readyState);
	
	/**
	 * Adds the given handler to a strongly referenced signal listening for events that bring this content to the ready to display state.
	 * 
	 * @param handler
	 */
	public abstract void addReadyToDisplayHandler(Signal.Handler<IContent> handler);
	
	/**
	 * Attempts to remove the given handler from downstream state listeners.
	 * 
	 * @param handler
	 */
	public abstract void removeReadyToDisplayHandler(Signal.Handler<IContent> handler);
	
	/**
	 * Returns the current ready state of the content.
	 * 
	 * @return
	 */
	public abstract ReadyState getReadyState();
	
	/**
	 * Returns the {@link Signal} dispatched when this content's visibility changes.  Use the {@link #addVisibilityBlocker(Object)} and
	 * {@link #removeVisibilityBlocker(Object)} methods to affect visibility of this content.
	 * 
	 * @return
	 */
	public abstract Signal<Integer> getChangingVisibilitySignal();
	
	/**
	 * Adds an associated visibility blocker to this IContent's ContentLifecycleDelegate so that this IContent's view won't show. This content will be hidden as soon
	 * as one blocker is added. Content is shown as soon as all blockers are removed from this instance.
	 * 
	 * @param visibilityBlocker
	 * @return True if the blocker is only added once and the content is now hidden.
	 */
	public abstract boolean addVisibilityBlocker(Object visibilityBlocker);
	
	/**
	 * Removes an associated visibility blocker from this IContent's ContentLifecycleDelegate. This content will be hidden as soon as one blocker is added. Content
	 * is shown as soon as all blockers are removed from this instance.
	 * 
	 * @param visibilityBlocker
	 * @return True if the blocker is successfully removed and this content is now visible.
	 */
	public abstract boolean removeVisibilityBlocker(Object visibilityBlocker);
}
