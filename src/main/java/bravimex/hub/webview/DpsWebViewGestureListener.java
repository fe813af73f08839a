/*
 * Decides how touch gestures on a DpsAbstractWebView are consumed. A down event starts tracking
 * for web overlays and is claimed when the view is hidden or user interaction is enabled. A
 * confirmed single tap on a hidden view loads its content lazily and, for a web overlay with an
 * http URI, records a URL click. Scroll vectors pass through unchanged.
 */
package bravimex.hub.webview;

import bravimex.hub.MainApplication;
import bravimex.hub.analytics.TrackerService;
import bravimex.hub.analytics.UrlDestination;
import bravimex.hub.content.overlays.web.WebOverlayView;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.foliomodel.WebviewOverlay;
import bravimex.hub.foliomodel.parser.OverlayType;
import bravimex.hub.folioview.gesture.OnGestureListener;
import bravimex.hub.utils.UriUtils;

import android.view.MotionEvent;
import android.view.View;

import javax.inject.Inject;

/**
 * Custom {@link bravimex.hub.folioview.gesture.OnGestureListener} used by DpsWebView instances.
 */
public class DpsWebViewGestureListener extends OnGestureListener.SimpleOnGestureListener {
    /**
     * Every decision below depends on this view's visibility and interaction state.
     */
    private final DpsAbstractWebView _dpsWebView;

    @Inject
    TrackerService _trackerService;

    /**
     * Constructor.
     * @param dpsWebView associated {@link bravimex.hub.webview.DpsAbstractWebView}.
     */
    DpsWebViewGestureListener(DpsAbstractWebView dpsWebView) {
        _dpsWebView = dpsWebView;
        // Injection fills in _trackerService from the application graph.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Tracking starts on every down for overlays, whether or not the down is claimed.
        if (_dpsWebView instanceof WebOverlayView) {
            ((WebOverlayView) _dpsWebView).getTracker().trackStart(false);
        }

        boolean handledDown = false;
        // A hidden view claims the down even when interaction is disabled, matching
        // onSingleTapConfirmed, which loads hidden views on tap.
        if (_dpsWebView.getVisibility() != View.VISIBLE) {
            handledDown = true;
        } else {
            handledDown = _dpsWebView.isUserInteractionEnabled();
        }
        return handledDown;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        boolean handledSingleTapConfirmed = false;

        //handle lazy loading
        if (_dpsWebView.getVisibility() != View.VISIBLE) {
            // A click is tracked only when loadContent reports true, but the tap is consumed
            // either way.
            if (_dpsWebView.loadContent()) {
                if (_dpsWebView instanceof WebOverlayView) {
                    WebviewOverlay overlay = ((WebOverlayView) _dpsWebView).getFolioOverlay();
                    // Only http URIs are counted, recorded as opened in the web viewer.
                    if (UriUtils.isHttpUri(overlay.uri)) {
                        _trackerService.trackURLClicks(overlay.uri.toString(), UrlDestination.IN_WEB_VIEWER, overlay.id, OverlayType.WEBVIEW);
                    }
                }
            }
            handledSingleTapConfirmed = true;
        }
        // Taps on visible views are not consumed here.
        return handledSingleTapConfirmed;
    }

    @Override
    public OnGestureListener.Vector2D allowScroll(OnGestureListener.Vector2D vector) {
        DpsLog.d(DpsLogCategory.WEBVIEW, "WebOverlayView allowScroll [%d, %d]", vector.x, vector.y);
        // Returning the vector unchanged allows the full scroll on both axes.
        return vector;
    }
}
