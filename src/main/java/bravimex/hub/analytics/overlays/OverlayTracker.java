package bravimex.hub.analytics.overlays;

import bravimex.hub.MainApplication;
import bravimex.hub.analytics.AnalyticsEventHelper;
import bravimex.hub.analytics.EngagementType;
import bravimex.hub.analytics.TrackerService;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.foliomodel.Dimension;
import bravimex.hub.foliomodel.LayoutType;
import bravimex.hub.foliomodel.Overlay;
import bravimex.hub.foliomodel.parser.OverlayType;
import bravimex.hub.folioview.controller.FolioViewUtils;
import bravimex.hub.model.Article;

import android.graphics.Rect;

import javax.inject.Inject;

/**
 * Tracker class that encapsulates the tracking of a Folio overlay event.
 */
public class OverlayTracker {
    protected String _overlayName;
    protected boolean _ownTrackingEnabled;
    protected int _stackIndex;
    protected int _screenIndex;
    protected OverlayTracker _parent;
    protected OverlayType _overlayType;

    @Inject
    protected TrackerService _trackerService;

    @Inject
    FolioViewUtils _folioViewUtils;

    /**
     * Constructs a new {@code OverlayTracker}.
     * @param overlay Folio overlay.
     * @param article Current article.
     * @param type Type of overlay.
     */
    public OverlayTracker(Overlay overlay, Article article, OverlayType type) {
        _overlayName = overlay.id;
        _overlayType = type;
        _ownTrackingEnabled = true;
        _stackIndex = article.getIndex();

        // inject dependencies
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // Injection must run first, because computeScreenIndex and the right-binding check both
        // use _folioViewUtils.
        _screenIndex = computeScreenIndex(overlay, article);

        // Adjust the screen index for right-binding folios.
        if (article.getFolio() != null && article.getFolio().isRightBinding()) {
            // Receives the computed index, including -1 when the overlay bounds were missing.
            _screenIndex = AnalyticsEventHelper.adjustScreenIndexForRightBinding
                (_screenIndex, article, _folioViewUtils.articleIsPortrait(article));
        }
    }

    /**
     * Called from the constructor, so an override runs before any subclass field initializers.
     * Returns 0 for smooth-scrolling articles, -1 when the bounds are missing, otherwise the
     * screen the overlay's centre falls on. Integer division, e.g. centerX 1500 with width 1024
     * gives screen 1.
     */
    protected int computeScreenIndex(Overlay overlay, Article article) {
        boolean isSmoothScrolling = _folioViewUtils.isCurrentArticleSmoothscrolling(article);

        int screenIndex = 0;
        if (!isSmoothScrolling) {
            Rect overlayBounds = _folioViewUtils.getCurrentOverlayBounds(overlay, article);
            Dimension folioDimension = _folioViewUtils.getCurrentFolioDimensions(article.getFolio());

            if (overlayBounds == null) {
                DpsLog.w(DpsLogCategory.ANALYTICS, "overlayBounds is null");
                screenIndex = -1;
            } else {
                if (_folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.VERTICAL) {
                    screenIndex = overlayBounds.centerY() / folioDimension.height;
                } else {
                    screenIndex = overlayBounds.centerX() / folioDimension.width;
                }
            }
        }

        return screenIndex;
    }

    /**
     * Tracks an overlay view.
     */
    public void trackView() {
        _trackerService.trackFolioOverlayView(_overlayName, _overlayType, _stackIndex, _screenIndex);
    }

    /**
     * Tracks a user initiated start triggered by an inner overlay and passes it on to the parent
     * tracker.
     * @param name Name of the inner overlay.
     * @param type Type of the inner overlay.
     */
    protected void trackUserInitiatedStartTriggeredByInnerOverlay(String name, OverlayType type) {
        // The same inner overlay name and type are passed up every level. In a chain A > B > C, a
        // user start of C is recorded by B and by A as triggered by C. Ancestors with own tracking
        // disabled still forward.
        doOwnTrackStart(false, name, type);
        if (_parent != null) {
            _parent.trackUserInitiatedStartTriggeredByInnerOverlay(name, type);
        }
    }

    /**
     * Tracks the overlay start and forwards user initiated starts to its parent.
     * @param autoStarted If true, the start is auto.
     */
    public void trackStart(boolean autoStarted) {
        doOwnTrackStart(autoStarted, null, null);
        // Auto starts stay local; only user-initiated starts reach ancestors.
        if (_parent != null && !autoStarted) {
            _parent.trackUserInitiatedStartTriggeredByInnerOverlay(_overlayName, _overlayType);
        }
    }

    /**
     * Tracks the local overlay.
     * @param autoStarted If true, the start is auto.
     * @param triggeringOverlayName Name of the triggering overlay.
     * @param triggeringOverlayType Type of the triggering overlay.
     */
    protected void doOwnTrackStart(boolean autoStarted, String triggeringOverlayName,
                                   OverlayType triggeringOverlayType) {
        // When disabled, this tracker records nothing itself, but trackStart still forwards to the
        // parent.
        if (_ownTrackingEnabled) {
            EngagementType engagementType = EngagementType.USER_INITIATED;
            if (autoStarted) {
                engagementType = EngagementType.AUTO_STARTED;
            }
            _trackerService.trackFolioOverlayStarted(_overlayName, _overlayType, _stackIndex,
                _screenIndex, engagementType, triggeringOverlayName, triggeringOverlayType);
        }
    }

    /**
     * Tracks overlay stop.
     */
    public void trackStop() {
        if (_ownTrackingEnabled) {
            _trackerService.trackFolioOverlayStopped(_overlayName, _overlayType);
        }
    }

    /**
     * Sets overlay parent.
     * @param parentTracker Parent overlay tracker.
     */
    public void setParent(OverlayTracker parentTracker) {
        _parent = parentTracker;
    }

    /**
     * Toggles local tracking logic.
     * Useful if a component needs to simply track its parents start and stop callbacks, and not
     * its own.
     * @param enable If true, tracking is enabled.
     */
    public void setOwnTrackingEnabled(boolean enable) {
        _ownTrackingEnabled = enable;
    }
}
