/*
 * Shows an HTML asset in a web view whose lifecycle delegate comes from an injected factory,
 * starting with the view itself as a visibility blocker on that delegate. It can jump to a named
 * anchor by running script, and when given an analytics controller it reports scroll offsets and,
 * once, the content and view heights.
 */
package bravimex.hub.content;

import bravimex.hub.analytics.AnalyticsFolioController;
import bravimex.hub.content.delegates.ContentLifecycleDelegateFactory;
import bravimex.hub.foliomodel.Asset;
import bravimex.hub.signal.SignalFactory;
import bravimex.hub.utils.ActivityLifecycleService;
import bravimex.hub.utils.NetworkUtils;
import bravimex.hub.utils.concurrent.CalledFromWrongThreadException;
import bravimex.hub.utils.concurrent.ThreadUtils;
import bravimex.hub.webview.DpsAbstractWebView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;

import javax.inject.Inject;

@SuppressLint("SetJavaScriptEnabled")
public class HtmlAssetView extends DpsAbstractWebView implements IScalableContent {

	@Inject ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;
	@Inject NetworkUtils _networkUtils;
	@Inject ThreadUtils _threadUtils;

	private final Asset _asset;
	private final LoadPriority.ContentType _contentType;
	private AnalyticsFolioController _analyticsContentTracker;
	private boolean _shouldNotifyContentHeightChanges;

	public HtmlAssetView(Context context, Asset asset, LoadPriority.ContentType contentType, String namedAnchor, boolean enableReadingApi, SignalFactory signalFactory, ActivityLifecycleService activityLifecycleService) {
		super(context, "HTMLArticle", activityLifecycleService);

		// Asset and its size must be non-null; the page address is taken from the asset's uri.
		if (asset == null)
		{
			throw new IllegalArgumentException("Asset is null");
		}

		if (asset.size == null)
		{
			throw new IllegalArgumentException("Asset size is null");
		}

		_asset = asset;
		_contentType = contentType;
		_namedAnchor.set(namedAnchor);
		_uri = _asset.uri;
		_scaleContentToFit = true;
		_useTransparentBackground = false;
		_userInteractionEnabled = true;

		// The factory field must already be injected when this runs, since it is not set in this
		// constructor.
		_lifecycleDelegate = _contentLifecycleDelegateFactory.createHtmlAssetLifecycleDelegate(this, _contentType, signalFactory);
		_lifecycleDelegate.addVisibilityBlocker(this);

		setReadingApiEnabled(enableReadingApi);
	}

	@Override
	public void setViewportWhenScaled(Rect viewport, boolean forceUpdate) {
		//no-op
	}

	@SuppressLint("NewApi")
	public void navToNamedAnchor(String namedAnchor) {
		// Throws CalledFromWrongThreadException when called off the main thread.
		if (!_threadUtils.isMainThread()) {
			throw new CalledFromWrongThreadException("Must be called on main/ui thread");
		}

		// escape the anchor so it stays inside the string literal
		String anchor = (namedAnchor == null) ? null : namedAnchor.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
		// Example: the anchor a"b gives window.location.hash="a\"b"; and a null anchor sets the
		// hash to the text null.
		String js = "window.location.hash=\"" + anchor + "\";";
		// Before KitKat the script runs as a javascript: URL through loadUrl; from KitKat on,
		// evaluateJavascript runs it with no result callback.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			js = "javascript:" + js;
			loadUrl(js);
		}
		else {
			evaluateJavascript(js, null);
		}
	}


	/**
	 * notifyContentSize arms a single height report from invalidate.
	 */
	public void setAnalyticsContentTracker(AnalyticsFolioController tracker, boolean notifyContentSize) {
		_analyticsContentTracker = tracker;
		_shouldNotifyContentHeightChanges = notifyContentSize;
	}

	@Override
	public void invalidate() {
		super.invalidate();

		//track the height when the view is invalidated
		if ((_analyticsContentTracker != null) && (_shouldNotifyContentHeightChanges)) {
			int contentHeight = getContentHeight();
			int viewHeight = getHeight();

			// Heights of zero keep the report armed; the flag is cleared before reporting, so only
			// the first invalidation with both heights positive reports.
			if ((contentHeight > 0) && (viewHeight > 0)) {
				_shouldNotifyContentHeightChanges = false;

				_analyticsContentTracker.htmlContentHeightUpdated(contentHeight, viewHeight);
			}
		}
	}

	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (_analyticsContentTracker != null) {
			// Reports the new top scroll offset on every scroll change.
			_analyticsContentTracker.markPageViewedForHtmlContent(t);
		}
	}

	/**
	 * Clears the tracker and disarms any pending height report.
	 */
	public void detachAnalyticsContentTracker() {
		_analyticsContentTracker = null;
		_shouldNotifyContentHeightChanges = false;
	}
}
