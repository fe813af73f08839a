/*
 * Shows the library's bundled HTML page in a WebView. The constructor pulls dependencies from the
 * application's object graph and applies viewer and zoom settings. Once inflated, the view exposes
 * a JavaScript bridge, loads the local index page and turns off long-press. Its clients log load
 * errors and send some URLs away from this view: any http URL, and any other non-file URL the
 * external handler accepts.
 */
package bravimex.hub.library;

import bravimex.hub.MainApplication;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.jsapi.LibraryApiMediator;
import bravimex.hub.utils.ExternalIntentHandler;
import bravimex.hub.utils.UriUtils;
import bravimex.hub.web.DpsWebChromeClient;
import bravimex.hub.web.WebViewUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import javax.inject.Inject;

public class HtmlLibraryView extends WebView {

    @Inject
    WebViewUtils _webViewUtils;

    @Inject
    ExternalIntentHandler _externalIntentHandler;

    /**
     * The constructor called by the xml inflator
     */
    @SuppressLint("NewApi")
    public HtmlLibraryView(Context context, AttributeSet attrs) {
        super(context, attrs);

        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

        _webViewUtils.applyViewerConfig(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getSettings().setAllowUniversalAccessFromFileURLs(true);
        }

        // support zoom
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setUseWideViewPort(true);

        getSettings().setSupportZoom(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onFinishInflate() {
        // The bridge is registered before loadUrl, so the page's scripts find it under this name
        // when the page loads.
        addJavascriptInterface(new LibraryApiMediator(this), "_adobedps_native_bridge");
        loadUrl("file:///android_asset/library/index.html");

        // a listener to override long clicks on the web view
        setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the WebView shows no selection or
                // context menu of its own.
                return true;
            }
        });
        setLongClickable(false);

        setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                DpsLog.e(DpsLogCategory.WEBVIEW, "%s, %d, %s", description, errorCode, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean isExternalIntent = false;
                Uri uri = Uri.parse(url);
                // A web page goes to another app and never loads here, beside the native bridge.
                if (!UriUtils.isFileUri(uri)) {
                    // A true result keeps the URL out of this view. handleUri runs for every
                    // non-file URL, http ones included. A file URL always loads here. An http URL
                    // is kept out even when handleUri returns false. Any other scheme stays out
                    // only if handleUri returns true.
                    isExternalIntent = _externalIntentHandler.handleUri(uri) || UriUtils.isHttpUri(uri);
                }
                if (isExternalIntent) {
                    DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading TRUE for: %s", url);
                }
                else {
                    DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading FALSE for: %s", url);
                }

                return isExternalIntent;
            }
        });

        DpsWebChromeClient webChromeClient = new DpsWebChromeClient();
        webChromeClient.setJsAlertsEnabled(true);
        setWebChromeClient(webChromeClient);
    }
}
