package bravimex.hub.analytics.overlays;

/**
 * Overlay tracking interface.
 */
public interface ITrackableOverlay {
    /**
     * The overlay tracker.
     * @return {@code OverlayTracker} of the overlay.
     */
    OverlayTracker getTracker();

}
