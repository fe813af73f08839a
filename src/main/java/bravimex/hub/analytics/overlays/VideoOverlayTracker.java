/*
 * Sends video-specific analytics events for a VIDEO overlay through the injected TrackerService,
 * reusing the overlay name and stack and screen indices that OverlayTracker's constructor
 * computed. A video start is sent only once until a stop re-arms it, while pause and resume are
 * forwarded on every call without touching that flag.
 */
package bravimex.hub.analytics.overlays;

import bravimex.hub.foliomodel.Overlay;
import bravimex.hub.foliomodel.parser.OverlayType;
import bravimex.hub.model.Article;

/**
 * Video overlay tracker.
 */
public class VideoOverlayTracker extends OverlayTracker {
    /**
     * Gates trackVideoStart: true after construction or a stop, false once a start has been sent.
     */
    private boolean _shouldSendVideoStart;

    /**
     * Constructs a new {@code VideoOverlayTracker}.
     * @param overlay Generic overlay.
     * @param article Current article.
     */
    public VideoOverlayTracker(Overlay overlay, Article article) {
        super(overlay, article, OverlayType.VIDEO);
        _shouldSendVideoStart = true;
    }

    public void trackVideoStart(int videoTime, int duration) {
        if (_shouldSendVideoStart) {
            _shouldSendVideoStart = false;
            _trackerService.trackFolioVideoOverlayStarted(_overlayName, _stackIndex, _screenIndex,
                                                          videoTime, duration);
        }
    }

    public void trackVideoStop(int videoTime) {
        // This re-arms the start before sending the stop, so start, start, stop, start sends two
        // starts.
        _shouldSendVideoStart = true;
        _trackerService.trackFolioVideoOverlayStopped(_overlayName, _stackIndex, _screenIndex,
                                                      videoTime);
    }

    public void trackVideoPause(int videoTime) {
        _trackerService.trackFolioVideoOverlayPaused(_overlayName, _stackIndex, _screenIndex,
                                                     videoTime);
    }

    public void trackVideoResume(int videoTime) {
        _trackerService.trackFolioVideoOverlayResumed(_overlayName, _stackIndex, _screenIndex,
                                                      videoTime);
    }
}
