/*
 * Shows a web-view overlay from the folio model. The constructor copies the overlay's settings
 * into the inherited web-view fields, builds a lifecycle delegate from the injected factory and
 * creates a tracker for analytics. Scaling comes in through setScalingFactor, which turns the
 * overall zoom into a factor local to this view. It scales the view by that factor and shrinks its
 * layout size by the same factor. Scroll calls are dropped while the inherited gesture detector
 * reports an active scale.
 */
package bravimex.hub.content.overlays.web;

import bravimex.hub.analytics.overlays.ITrackableOverlay;
import bravimex.hub.analytics.overlays.OverlayTracker;
import bravimex.hub.content.IScalableContent;
import bravimex.hub.content.delegates.ContentLifecycleDelegateFactory;
import bravimex.hub.content.overlays.IOverlayDataStore;
import bravimex.hub.content.overlays.IOverlayView;
import bravimex.hub.foliomodel.Overlay;
import bravimex.hub.foliomodel.WebviewOverlay;
import bravimex.hub.foliomodel.parser.OverlayType;
import bravimex.hub.model.Article;
import bravimex.hub.signal.SignalFactory;
import bravimex.hub.utils.ActivityLifecycleService;
import bravimex.hub.webview.DpsAbstractWebView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;

import javax.inject.Inject;

@SuppressLint("SetJavaScriptEnabled")
public class WebOverlayView extends DpsAbstractWebView implements ITrackableOverlay, IScalableContent, IOverlayView
{
    private final WebviewOverlay _overlay;
    private final Article _article;

    private final OverlayTracker _tracker;

    /**
     * Layout size captured on the first scaling that has layout params set. Values below 1 mean
     * not yet captured, so they are read again on the next call.
     */
    private int _origHeight;
    private int _origWidth;

    /**
     * Starts at 0, so the first setScalingFactor call always applies a scale unless the computed
     * factor is also 0.
     */
    private float _localScalingFactor;

    @Inject
    ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;

    public WebOverlayView(Context context, Article article, WebviewOverlay overlay, IOverlayDataStore overlayDataStore, ActivityLifecycleService activityLifecycleService, SignalFactory signalFactory)
    {
        super(context, overlay.id, activityLifecycleService);

        _tracker = new OverlayTracker(overlay, article, OverlayType.WEBVIEW);

        _overlay = overlay;
        _article = article;

        _uri = _overlay.uri;
        _scaleContentToFit = _overlay.scaleContentToFit;
        _useTransparentBackground = _overlay.useTransparentBackground;
        _userInteractionEnabled = _overlay.userInteractionEnabled;
        if (null != _overlay.contentDescriptionForAutomation)
            setContentDescription(_overlay.contentDescriptionForAutomation);

        // Built from the injected factory with the overlay's auto-start flag and delay.
        _lifecycleDelegate = _contentLifecycleDelegateFactory.createWebOverlayLifecycleDelegate(this, overlay.autoStart, overlay.autoStartDelay, _backgroundExecutor, activityLifecycleService, signalFactory);
        _lifecycleDelegate.addVisibilityBlocker(this);
        this.setReadingApiEnabled(_overlay.isTrustedContent);

        // Pivot at the top-left corner so setScaleX/Y grow the view from its origin, matching the
        // layout size changes in setScalingFactor.
        setPivotX(0);
        setPivotY(0);

    }

    public WebviewOverlay getFolioOverlay()
    {
        return _overlay;
    }

    @Override
    public OverlayTracker getTracker()
    {
        return _tracker;
    }

    @Override
    public void unloadContent()
    {
        super.unloadContent();
        // The tracker stop is recorded after the inherited unload.
        _tracker.trackStop();
    }

    @Override
    public void scrollBy(int x, int y) {
        if (!_centralGestureDetector.isScaling()) { // Don't allow scrolling if actively scaling this specific content.
            super.scrollBy(x, y);
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        if (!_centralGestureDetector.isScaling()) { // Don't allow scrolling if actively scaling this specific content.
            super.scrollTo(x, y);
        }
    }

    // IScalableContent
    @Override
    public void setScalingFactor(float pdfViewerScalingFactor, float newTotalScalingFactor, Rect viewportWhenScaled, boolean applyNewScalingFactorOnly) {
        // Update the scaling factor
        super.setScalingFactor(pdfViewerScalingFactor, newTotalScalingFactor, viewportWhenScaled, applyNewScalingFactorOnly);
        float previousScalingFactor = _localScalingFactor;
        // Example: viewer factor 2 and total 3 give a local factor of 1.5.
        _localScalingFactor = newTotalScalingFactor / pdfViewerScalingFactor;

        if (Float.compare( _localScalingFactor, previousScalingFactor) != 0) {
            setScaleX(_localScalingFactor);
            setScaleY(_localScalingFactor);

            if (getLayoutParams() != null) {
                if (_origHeight < 1) _origHeight = getLayoutParams().height;
                if (_origWidth < 1) _origWidth = getLayoutParams().width;

                // Example: original height 300 at factor 1.5 gives a layout height of 200, which
                // setScaleY draws back at 300 on screen.
                getLayoutParams().height = Math.round(_origHeight / _localScalingFactor);
                getLayoutParams().width  = Math.round(_origWidth  / _localScalingFactor);

            }
        }

    }

    @Override
    public void setViewportWhenScaled(Rect viewportWhenScaled, boolean applyNewScalingFactorOnly) { }

    @Override
    public Overlay getData()
    {
        return _overlay;
    }

    @Override
    public Article getArticle()
    {
        return _article;
    }

}
