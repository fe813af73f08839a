/*
 * Exposes methods that page JavaScript calls through the WebView bridge. openInNewWindow routes a
 * URL by scheme: navto and goto are posted to NavigationController on the UI thread, file and http
 * URIs are handled inside the app, and any other scheme goes to the external intent handler, with
 * an error logged if nothing handles it. Touch events and scroll queries are passed to the
 * JavascriptEventHandler given at construction.
 */
package bravimex.hub.webview;

import bravimex.hub.MainApplication;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.foliomodel.parser.OverlayType;
import bravimex.hub.folioview.controller.NavigationController;
import bravimex.hub.utils.ExternalIntentHandler;
import bravimex.hub.utils.UriUtils;
import bravimex.hub.utils.concurrent.ThreadUtils;

import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.google.common.base.Strings;

import javax.inject.Inject;

/**
 * Custom {@link JavascriptInterface} for use with
 * {@link bravimex.hub.webview.DpsAbstractWebView}.
 */
public class DpsWebViewJavascriptInterface {
    /**
     * Used as the overlay id for external-link analytics; it is not checked for null.
     */
    private String _webOverlayId;

    private JavascriptEventHandler _handler;

    /* *** injections *** */
    @Inject NavigationController _navigationController;
    @Inject ExternalIntentHandler _externalIntentHandler;
    @Inject ThreadUtils _threadUtils;

    /**
     * Constructor with the JS event handler and the id of the web overlay.
     */
    public DpsWebViewJavascriptInterface(JavascriptEventHandler jsHandler, String webOverlayId) {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        // A handler is required because jsEvent and api15CanScroll call it without checks.
        if (jsHandler == null) throw new IllegalArgumentException("Handler cannot be null.");
        _handler = jsHandler;
        _webOverlayId = webOverlayId;
    }

    @JavascriptInterface
    public void openInNewWindow(String sUrl) {
        // ignore null or empty urls
        if (!Strings.isNullOrEmpty(sUrl)) {
            // Bridge methods are called on a WebView background thread, which is why navto and
            // goto are posted to the UI thread.
            DpsLog.d(DpsLogCategory.WEBVIEW, "Attempt open in new window: %s", sUrl);
            // Declared final so the Runnables below can capture it.
            final Uri uri = Uri.parse(sUrl);
            if ("navto".equalsIgnoreCase(uri.getScheme())) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _navigationController.handleNavToUri(uri);
                    }
                });
            }
            else if ("goto".equalsIgnoreCase(uri.getScheme())) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _navigationController.handleGoToUri(uri);
                    }
                });
            }
            else if (UriUtils.isFileUri(uri) || UriUtils.isHttpUri(uri)) {
                // This call runs directly on the bridge thread and is not posted to the UI thread.
                _navigationController.handleUri(uri, true);
            }
            else if (!_externalIntentHandler.handleUriWithAnalytics(uri, _webOverlayId, OverlayType.WEBVIEW)) {
                // Reached only when handleUriWithAnalytics returns false.
                DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", sUrl);
            }
        }
    }

    @JavascriptInterface
    public void jsEvent(String eventType, int transformedX, int transformedY, int clientStartX, int clientStartY, boolean touchUpInsideElement) {
        DpsLog.d(DpsLogCategory.JS_BRIDGE, "received event! Type: [%s], Position: [%d, %d], consumed: %s", eventType, transformedX, transformedY, touchUpInsideElement);
        // Coordinates pass through unchanged; the log shows touchUpInsideElement as "consumed".
        _handler.onJSEvent(eventType, transformedX, transformedY, clientStartX, clientStartY, touchUpInsideElement);
    }

    @JavascriptInterface
    public boolean api15CanScroll(int clientX, int clientY, int scrollByX, int scrollByY) {
        // The handler's answer is returned synchronously to the JavaScript caller.
        return _handler.canScroll(clientX, clientY, scrollByX, scrollByY);
    }
}
