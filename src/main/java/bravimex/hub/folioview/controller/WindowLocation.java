package bravimex.hub.folioview.controller;

import bravimex.hub.content.delegates.IContentLifecycle.LifecycleState;

/**
 * Ordinal order matters: WindowSize indexes its flags by ordinal and walks values() in declaration
 * order, so NEAR_RIGHT is found before FAR_RIGHT. Right and down distances are positive, left and
 * up are negative. The sub priority orders right, down, left and up as 0 to 3.
 */
public enum WindowLocation
{
	IN_VIEW(LifecycleState.IN_VIEW, 0, 0, true), 

	NEAR_RIGHT(LifecycleState.NEAR, 1, 0, true), NEAR_DOWN(LifecycleState.NEAR, 1, 1, true), NEAR_LEFT(
		LifecycleState.NEAR, -1, 2, true), NEAR_UP(LifecycleState.NEAR, -1, 3, true),

	FAR_RIGHT(LifecycleState.FAR, 2, 0, true), FAR_DOWN(LifecycleState.FAR, 2, 1, true), FAR_LEFT(
		LifecycleState.FAR, -2, 2, true), FAR_UP(LifecycleState.FAR, -2, 3, true);

	/**
	 * The lifecycle state initially associated
	 * with this window location.
	 */
	private final LifecycleState _initialState;

	/**
	 * The current lifecycle state associated
	 * with this window location.
	 */
	private LifecycleState _state;

	/**
	 * The number of spine locations that
	 * this window location is away from the
	 * window's center location.
	 */
	private final int _distanceFromCenter;

	/**
	 * Within a distance this is a sub priority based on the
	 * priorities of other items at the same distance.
	 */
	private final int _subPriorityWithinWindow;

	/**
	 * is this window location enabled at creation
	 */
	private final boolean _enabled;

	private WindowLocation(LifecycleState initialState, int distanceFromCenter, int priorityWithDistance, boolean enabled)
	{
		_initialState = initialState;
		_state = initialState;
		_distanceFromCenter = distanceFromCenter;
		_subPriorityWithinWindow = priorityWithDistance;
		_enabled = enabled;
	}

	public LifecycleState getLifecycleState()
	{
		return _state;
	}

	/**
	 * Each enum constant exists once, so this state is shared by every user of the constant;
	 * reset() restores the initial state.
	 */
	public void setLifecycleState(LifecycleState state)
	{
		_state = state;
	}

	public int getDistanceFromInView()
	{
		return _distanceFromCenter;
	}

	public int getSubPriorityWithinWindow()
	{
		return _subPriorityWithinWindow;
	}

	public boolean isEnabled()
	{
		return _enabled;
	}

	/**
	 * Sets the location's state to its initial state.
	 */
	public void reset()
	{
		_state = _initialState;
	}
}
