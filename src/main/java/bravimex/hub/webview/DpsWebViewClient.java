/*
 * Intercepts WebView navigation and page lifecycle events. Link loads whose URI is not resolvable
 * are blocked, navto and goto schemes go to NavigationController, and all other links load
 * normally. When a page starts loading, an early bridge script from the assets is injected. When
 * it finishes, three more asset scripts are injected and the view is notified. Both steps skip
 * about:blank. Dependencies are injected from the application graph when the client is
 * constructed.
 */
package bravimex.hub.webview;

import bravimex.hub.MainApplication;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.folioview.controller.NavigationController;
import bravimex.hub.utils.NetworkUtils;
import bravimex.hub.utils.UriUtils;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.common.io.Closer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.inject.Inject;

/**
 * Custom {@link android.webkit.WebViewClient} for use with
 * {@link bravimex.hub.webview.DpsAbstractWebView}.
 */
public class DpsWebViewClient extends WebViewClient {

    /* *** injections *** */
    @Inject NetworkUtils _networkUtils;
    @Inject NavigationController _navigationController;

    /**
     * The application context must be a MainApplication, or the cast fails before any field is
     * injected.
     */
    public DpsWebViewClient() {
        ((MainApplication) MainApplication.getAppContext()).getApplicationGraph().inject(this);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String sUrl) {
        // Blocking is the default; only the last branch lets WebView load the URL itself.
        boolean shouldOverride = true;

        Uri url = Uri.parse(sUrl);
        // The resolvability check comes before the scheme checks, so an unresolvable navto or goto
        // link is blocked without being routed.
        if (!UriUtils.isResolvableUri(url, _networkUtils)) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading TRUE for: %s", sUrl);
        } else if ("navto".equalsIgnoreCase(url.getScheme())) {
            // The method still returns true, so WebView never tries to load the custom scheme
            // itself.
            _navigationController.handleNavToUri(url);
        } else if ("goto".equalsIgnoreCase(url.getScheme())) {
            _navigationController.handleGoToUri(url);
        } else {
            DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading FALSE for: %s", sUrl);
            shouldOverride = false;
        }

        return shouldOverride;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        DpsLog.e(DpsLogCategory.WEBVIEW, "Received Error [\"%d: %s\"] for url: %s",
                errorCode, description, failingUrl);
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // inject the early bridge javascript at the start of page loading, but not for the blank page
        if (!url.equals("about:blank")) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "onPageStarted for url: %s", url);
            // The script is read from the assets again on each page start; nothing is cached.
            injectJavascript(view, readFile(view, "webview/adobe_event_bridge_early.js"));
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        DpsLog.d(DpsLogCategory.WEBVIEW, "onPageFinished for url: %s", url);
        // inject our bridge javascript and dom walker on each page finish, but not for the blank page
        if (!url.equals("about:blank")) {
            String js;

            // The placeholder becomes "true" below Jelly Bean and "false" otherwise; for example,
            // on API 15 the script receives true.
            js = readFile(view, "webview/adobe_event_bridge.js").replace("VALUE_FROM_JAVA__IS_API_15", Boolean.toString(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN));
            injectJavascript(view, js);

            js = readFile(view, "webview/adobedps_walk_dom_elements.js");
            injectJavascript(view, js);

            js = readFile(view, "webview/adobedps_new_windows.js");
            // The view must be a DpsAbstractWebView, because the next line casts it after the
            // scripts run.
            injectJavascript(view, js);

            ((DpsAbstractWebView) view).onPageFinished();
        }
    }

    @SuppressLint("NewApi")
    private void injectJavascript(WebView view, String js) {
        // Before KitKat the script runs through a javascript: URL; from KitKat on it is evaluated
        // directly and its result is discarded through a null callback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            view.loadUrl("javascript:" + js);
        }
        else {
            view.evaluateJavascript(js, null);
        }
    }

    /**
     * Returns the asset's text decoded as UTF-8, or null after logging if the asset cannot be
     * opened or read.
     */
    private String readFile(WebView view, String fileName) {
        String result = null;

        Closer closer = Closer.create();
        try {
            InputStream in = closer.register(view.getContext().getAssets().open(fileName));
            InputStreamReader reader = new InputStreamReader(in, Charsets.UTF_8);
            result = CharStreams.toString(reader);
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.WEBVIEW, e, "Cannot read %s", fileName);
        } finally {
            // Closer closes the registered stream, and with it the reader wrapping it; a failure
            // on close is ignored.
            try { closer.close(); } catch (IOException e) {/*no-op*/}
        }

        return result;
    }
}
