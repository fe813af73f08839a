/*
 * Defines an overlay view that reports property changes and events through signals, reacts to
 * match bindings, and registers or unregisters its children with an OverlayBindingActionService.
 */
package bravimex.hub.content.overlays.binding;

import bravimex.hub.content.overlays.IOverlayView;
import bravimex.hub.foliomodel.MatchOverlayBinding;
import bravimex.hub.foliomodel.OnEventOverlayBinding;
import bravimex.hub.signal.Signal;

public interface IBindableOverlayView extends IOverlayView
{
	/**
	 * Mutable payload sent through the property change signal, with public fields and no
	 * constructor.
	 */
	final class PropertyChange
	{
		public IBindableOverlayView view;
		public String name;
		public String value;
	}

	final class Event
	{
		public IBindableOverlayView view;
		public OnEventOverlayBinding.Type type;
	}

	Signal<PropertyChange> getPropertyChangeSignal();
	Signal<Event> getEventSignal();
	void handleMatch(MatchOverlayBinding matchBinding, boolean isTrue);

	void registerChildrenForBinding(OverlayBindingActionService bindingService);
	void unregisterChildrenForBinding(OverlayBindingActionService bindingService);
}
