package bravimex.hub.content.overlays;

import bravimex.hub.foliomodel.Overlay;

/**
 * Keeps an overlay's state (a pressed button, the current state of a multi-state overlay) while
 * its view is gone, so the next view of the same overlay starts where the last one stopped.
 */
public interface IOverlayDataStore
{
	void storeDataForOverlay(Overlay overlay, Object data);

	/**
	 * Returns null when nothing was stored for the overlay.
	 */
	Object retrieveDataForOverlay(Overlay overlay);
}
