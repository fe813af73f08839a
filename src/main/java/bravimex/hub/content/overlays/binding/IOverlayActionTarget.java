package bravimex.hub.content.overlays.binding;

import bravimex.hub.foliomodel.OnEventOverlayBinding;
import bravimex.hub.foliomodel.OverlayAction;

/**
 * Implemented by overlay views that can execute overlay actions.
 */
public interface IOverlayActionTarget
{
	/**
	 * The event is the one that triggered the action. Inside a group, the caller waits until done
	 * or cancel is called on the delegate.
	 */
	void executeAction(OverlayAction action, ExecutionDelegate delegate, OnEventOverlayBinding.Type event);

	interface ExecutionDelegate
	{
		/**
		 * Must be called by the object executing the action.
		 * Failure to do so may result in blocking the next scheduled
		 * action task.
		 */
		public void done();

		/**
		 * Called by the object executing the action when the action
		 * was cancelled.
		 */
		public void cancel();
	}
}
