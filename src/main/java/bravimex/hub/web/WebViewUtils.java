/*
 * Applies the viewer's standard WebView settings: DOM storage, Web SQL databases, JavaScript, and
 * remote content debugging that depends on the app's debuggable flag. The class is a stateless
 * injectable singleton.
 */
package bravimex.hub.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.webkit.WebView;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebViewUtils {

    @Inject
    public WebViewUtils() {
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    public void applyViewerConfig(WebView webView) {
        // Enable localStorage and Web SQL databases.
        webView.getSettings().setDomStorageEnabled(true);
        // Only WebViews before KitKat are given an explicit database path, here a private app
        // directory named "webdb".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            File dbDirectoryPath = webView.getContext().getDir("webdb", Context.MODE_PRIVATE);
            webView.getSettings().setDatabasePath(dbDirectoryPath.getPath());
        }
        webView.getSettings().setDatabaseEnabled(true);

        // Enable JavaScript
        webView.getSettings().setJavaScriptEnabled(true);

        // enable webkit debugging for debuggable builds only
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // This setting is static and covers every WebView in the process; it is on only when
            // the application's debuggable flag is set.
            WebView.setWebContentsDebuggingEnabled(
                    (webView.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
    }
}
