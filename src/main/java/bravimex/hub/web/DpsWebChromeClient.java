/*
 * Sends the WebView's JavaScript console output to the app log under the WEBVIEW category, turns
 * alert dialogs into log lines, and grants database quota requests. Each console message is logged
 * at the level matching its JavaScript severity, with the source and line number appended. Alerts
 * are logged under JS_BRIDGE and are confirmed at once unless alerts are switched on through the
 * setter, which sets the only state the class holds.
 */
package bravimex.hub.web;

import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

/**
 * Custom {@link WebChromeClient} for use with
 * {@link bravimex.hub.webview.DpsAbstractWebView}.
 */
public class DpsWebChromeClient extends WebChromeClient {
    /**
     * Off by default, so alert() calls are answered silently until setJsAlertsEnabled(true) is
     * called.
     */
    private boolean _jsAlertsEnabled = false;

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        if (ConsoleMessage.MessageLevel.ERROR.equals(consoleMessage.messageLevel())) {
            DpsLog.e(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s", consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        } else if (ConsoleMessage.MessageLevel.LOG.equals(consoleMessage.messageLevel())) {
            DpsLog.i(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s", consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        } else if (ConsoleMessage.MessageLevel.WARNING.equals(consoleMessage.messageLevel())) {
            DpsLog.w(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s", consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        } else {
            // Every other level, such as TIP and DEBUG, goes to the debug log.
            DpsLog.d(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s", consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        }

        // Returning true tells WebView the message has been consumed.
        return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        DpsLog.i(DpsLogCategory.JS_BRIDGE, "Message from JS: \"%s\"", message);

        boolean wasHandled;

        if (!_jsAlertsEnabled) {
            // Confirming the result lets the page's alert() call return; returning true keeps
            // WebView from showing its own dialog.
            result.confirm();
            wasHandled = true;
        } else {
            // Returning false leaves the alert to WebView's default handling.
            wasHandled = false;
        }

        return wasHandled;
    }

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
        // Grants twice the estimated size; for example, an estimate of 5 MB yields a 10 MB quota.
        quotaUpdater.updateQuota(estimatedSize * 2);
    }

    public void setJsAlertsEnabled(boolean enabled) {
        _jsAlertsEnabled = enabled;
    }
}
