package bravimex.hub.webview;

import bravimex.hub.MainApplication;
import bravimex.hub.content.IContent;
import bravimex.hub.content.IScalableContent;
import bravimex.hub.content.delegates.ContentLifecycleDelegate;
import bravimex.hub.content.delegates.IContentLifecycle;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.folioview.gesture.FolioViewGestureDetector;
import bravimex.hub.folioview.gesture.HasOnGestureListener;
import bravimex.hub.folioview.gesture.OnGestureListener;
import bravimex.hub.folioview.gesture.VisibilityOverrider;
import bravimex.hub.jsapi.ReadingApiMediator;
import bravimex.hub.signal.Signal;
import bravimex.hub.utils.ActivityLifecycleService;
import bravimex.hub.utils.concurrent.BackgroundExecutor;
import bravimex.hub.web.DpsWebChromeClient;
import bravimex.hub.web.WebViewUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.google.common.base.Strings;

import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

/**
 * Base of the web views shown inside folios (HTML articles and web overlays). It wires the viewer's
 * web view client, chrome client, JavaScript interface and gesture listener, loads its uri on
 * demand, and shares touch gestures with the central {@link FolioViewGestureDetector}.
 */
@SuppressLint({"SetJavaScriptEnabled", "ViewConstructor"})
public abstract class DpsAbstractWebView extends WebView implements IContent, IScalableContent, HasOnGestureListener, VisibilityOverrider {
    /** Name of the {@link DpsWebViewJavascriptInterface} object used by the assets/webview scripts. */
    public static final String JAVASCRIPT_INTERFACE_NAME = "_adobedps_webview_bridge";
    /** Name of the bridge object used by the reading API, as for the library API. */
    public static final String READING_API_BRIDGE_NAME = "_adobedps_native_bridge";

    /* *** set by subclasses *** */
    protected Uri _uri;
    protected boolean _scaleContentToFit;
    protected boolean _useTransparentBackground;
    protected boolean _userInteractionEnabled;
    protected ContentLifecycleDelegate _lifecycleDelegate;
    protected final AtomicReference<String> _namedAnchor = new AtomicReference<String>();

    /* *** injections *** */
    @Inject protected BackgroundExecutor _backgroundExecutor;
    @Inject protected FolioViewGestureDetector _centralGestureDetector;
    @Inject WebViewUtils _webViewUtils;

    private boolean _loaded = false;
    private boolean _forceNextReload = false;
    private ReadingApiMediator _readingApiMediator = null;
    private DpsWebViewGestureListener _gestureListener = null;

    /* *** touch state shared with JavascriptEventToViewerGesture *** */
    private volatile GestureTarget _gestureTarget = GestureTarget.UNKNOWN;
    private volatile boolean _downReturned = false;
    private volatile boolean _offsetX = false;
    private volatile boolean _offsetY = false;
    private volatile float _latestX;
    private volatile float _latestY;
    private MotionEvent _latestDownEvent = null;
    private MotionEvent _latestUpEvent = null;

    /* *** kept as fields: signals hold their handlers weakly *** */
    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            if (activity == getContext()) {
                onPause();
            }
        }
    };

    private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            if (activity == getContext()) {
                onResume();
            }
        }
    };

    public DpsAbstractWebView(Context context, String webOverlayId, ActivityLifecycleService activityLifecycleService) {
        super(context);
        // injects the subclass' members too, which its constructor uses right after this one
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _webViewUtils.applyViewerConfig(this);
        getSettings().setAllowFileAccess(true);

        setWebViewClient(new DpsWebViewClient());
        setWebChromeClient(new DpsWebChromeClient());
        addJavascriptInterface(new DpsWebViewJavascriptInterface(new JavascriptEventToViewerGesture(this), webOverlayId), JAVASCRIPT_INTERFACE_NAME);

        activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
        activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);
    }

    /**
     * Loads the content uri if it is not loaded yet, or again after {@link #forceNextReload()}.
     *
     * @return true if a load was started
     */
    public boolean loadContent() {
        synchronized (this) {
            if (_uri == null || (_loaded && !_forceNextReload)) {
                return false;
            }
            _loaded = true;
            _forceNextReload = false;
        }

        getSettings().setLoadWithOverviewMode(_scaleContentToFit);
        getSettings().setUseWideViewPort(_scaleContentToFit);
        if (_useTransparentBackground) {
            setBackgroundColor(Color.TRANSPARENT);
        }

        Uri uri = _uri;
        String anchor = _namedAnchor.getAndSet(null);
        if (!Strings.isNullOrEmpty(anchor)) {
            uri = uri.buildUpon().fragment(anchor).build();
        }
        DpsLog.d(DpsLogCategory.WEBVIEW, "loadContent: %s", uri);
        loadUrl(uri.toString());
        return true;
    }

    /**
     * Replaces the content with a blank page and hides the view until the next load finishes.
     */
    public void unloadContent() {
        synchronized (this) {
            _loaded = false;
        }
        DpsLog.d(DpsLogCategory.WEBVIEW, "unloadContent: %s", _uri);
        loadUrl("about:blank");
        _lifecycleDelegate.addVisibilityBlocker(this);
    }

    /**
     * The next {@link #loadContent()} loads the page again, even if it is loaded.
     */
    public synchronized void forceNextReload() {
        _forceNextReload = true;
    }

    /**
     * Called by {@link DpsWebViewClient} when a page other than the blank page has finished loading.
     */
    public void onPageFinished() {
        _lifecycleDelegate.removeVisibilityBlocker(this);
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
    }

    /**
     * Adds or removes the reading API bridge for this web view's pages.
     */
    public void setReadingApiEnabled(boolean enabled) {
        if (enabled && _readingApiMediator == null) {
            _readingApiMediator = new ReadingApiMediator(this);
            addJavascriptInterface(_readingApiMediator, READING_API_BRIDGE_NAME);
        } else if (!enabled && _readingApiMediator != null) {
            removeJavascriptInterface(READING_API_BRIDGE_NAME);
            _readingApiMediator = null;
        }
    }

    public boolean isUserInteractionEnabled() {
        return _userInteractionEnabled;
    }

    /* *** touch handling *** */

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!_userInteractionEnabled) {
            return false;
        }

        _latestX = event.getRawX();
        _latestY = event.getRawY();
        _offsetX = canScrollHorizontally(1) || canScrollHorizontally(-1);
        _offsetY = canScrollVertically(1) || canScrollVertically(-1);

        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            _gestureTarget = GestureTarget.UNKNOWN;
            _downReturned = false;
            synchronized (this) {
                _latestDownEvent = replace(_latestDownEvent, event);
                _latestUpEvent = replace(_latestUpEvent, null);
            }
            // the central detector follows the gesture from its start, so that it can take over
            // what the page leaves (JavascriptEventToViewerGesture) or reset when the page keeps it
            MotionEvent copy = copyInScreenCoordinates(event);
            _centralGestureDetector.onTouchEvent(copy);
            copy.recycle();
        }

        // once the central detector owns the gesture, it gets the rest of it
        if (_gestureTarget == GestureTarget.CENTRAL) {
            MotionEvent copy = copyInScreenCoordinates(event);
            _centralGestureDetector.onTouchEvent(copy);
            copy.recycle();
            return true;
        }

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            synchronized (this) {
                _latestUpEvent = replace(_latestUpEvent, event);
            }
        }

        return super.onTouchEvent(event) || _downReturned;
    }

    /**
     * Lets the web view itself handle an event, bypassing {@link #onTouchEvent(MotionEvent)}.
     */
    public boolean consumeTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    public void setDownReturned(boolean downReturned) {
        _downReturned = downReturned;
    }

    public GestureTarget getGestureTarget() {
        return _gestureTarget;
    }

    public void setGestureTarget(GestureTarget gestureTarget) {
        _gestureTarget = gestureTarget;
    }

    /**
     * Hands out the latest down event, in screen coordinates, and forgets it. The caller recycles it.
     */
    public synchronized MotionEvent retrieveLatestDownEventForConsumption() {
        MotionEvent event = _latestDownEvent;
        _latestDownEvent = null;
        return event;
    }

    /**
     * Hands out the latest up event, in screen coordinates, and forgets it. The caller recycles it.
     */
    public synchronized MotionEvent retrieveLatestUpEventForConsumption() {
        MotionEvent event = _latestUpEvent;
        _latestUpEvent = null;
        return event;
    }

    /** Screen x of the latest touch event. */
    public float getLatestX() {
        return _latestX;
    }

    /** Screen y of the latest touch event. */
    public float getLatestY() {
        return _latestY;
    }

    /** Whether the content can scroll horizontally, as of the latest touch event. */
    public boolean isOffsetX() {
        return _offsetX;
    }

    /** Whether the content can scroll vertically, as of the latest touch event. */
    public boolean isOffsetY() {
        return _offsetY;
    }

    private static MotionEvent replace(MotionEvent old, MotionEvent event) {
        if (old != null) {
            old.recycle();
        }
        return (event == null) ? null : copyInScreenCoordinates(event);
    }

    private static MotionEvent copyInScreenCoordinates(MotionEvent event) {
        MotionEvent copy = MotionEvent.obtain(event);
        copy.setLocation(event.getRawX(), event.getRawY());
        return copy;
    }

    /* *** HasOnGestureListener, VisibilityOverrider *** */

    @Override
    public synchronized OnGestureListener getOnGestureListener() {
        if (_gestureListener == null) {
            _gestureListener = new DpsWebViewGestureListener(this);
        }
        return _gestureListener;
    }

    /**
     * A web view hidden until its content loads still takes the tap that loads it.
     */
    @Override
    public boolean actingVisible() {
        return true;
    }

    /* *** IContent *** */

    @Override
    public ContentLifecycleDelegate getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        return 0;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType) {
        setLayerType(layerType, null);
        return true;
    }

    /* *** IScalableContent *** */

    /**
     * The page keeps its own scale; subclasses that follow the folio's zoom override this.
     */
    @Override
    public void setScalingFactor(float currentScale, float fullScreenScale, Rect viewport, boolean force) {
        // no-op
    }
}
