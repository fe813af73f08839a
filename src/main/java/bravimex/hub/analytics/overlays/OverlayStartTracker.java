package bravimex.hub.analytics.overlays;

import bravimex.hub.foliomodel.Overlay;
import bravimex.hub.foliomodel.parser.OverlayType;
import bravimex.hub.model.Article;

/**
 * Tracks the overlay start state. There may be multiple starts in a row without an intermediate
 * stop; only the first start is tracked, and a stop is only tracked after a tracked start.
 */
public class OverlayStartTracker extends OverlayTracker {
    /**
     * Set by the first start and cleared by a tracked stop; callers can also force it with
     * setStartAlreadyTracked.
     */
    private boolean _isStartAlreadyTracked;

    /**
     * Constructs a new {@code OverlayStartTracker}.
     * @param overlay Generic overlay.
     * @param article Current article.
     * @param type Type of overlay.
     */
    public OverlayStartTracker(Overlay overlay, Article article, OverlayType type) {
        super(overlay, article, type);
    }

    @Override
    public void trackStart(boolean autoStarted) {
        if (!_isStartAlreadyTracked) {
            _isStartAlreadyTracked = true;
            // Repeated starts return before super, so the parent is not notified again either.
            // Starts forwarded from inner overlays are not gated by this flag.
            super.trackStart(autoStarted);
        }
    }

    @Override
    public void trackStop() {
        // A stop with no tracked start emits nothing.
        if (_isStartAlreadyTracked) {
            _isStartAlreadyTracked = false;
            super.trackStop();
        }
    }

    /**
     * Checks if an overlay start is already tracked.
     * @return True if already tracked.
     */
    public boolean isStartAlreadyTracked() {
        return _isStartAlreadyTracked;
    }

    /**
     * Sets whether an overlay start is already tracked.
     * @param startTracked True if start is already tracked.
     */
    public void setStartAlreadyTracked(boolean startTracked) {
        _isStartAlreadyTracked = startTracked;
    }
}
