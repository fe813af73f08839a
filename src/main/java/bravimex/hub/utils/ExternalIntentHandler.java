package bravimex.hub.utils;

import bravimex.hub.MainApplication;
import bravimex.hub.analytics.TrackerService;
import bravimex.hub.analytics.UrlDestination;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.foliomodel.parser.OverlayType;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Handles invoking outside intents.
 */
@Singleton
public class ExternalIntentHandler {

    /**
     * Set by the constructor's self-injection and used only to track HTTP clicks.
     */
    @Inject TrackerService _trackerService;

    public ExternalIntentHandler() {
        // Injects from the application graph, so that graph must exist before construction.
        // Instances made with new also get _trackerService this way.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Tracks the click on an HTTP uri (when there is a current activity) and then
     * hands the uri to {@link #handleUri(Uri)}.
     */
    public boolean handleUriWithAnalytics(Uri uri, String location, OverlayType overlayType) {
        // Only HTTP uris are tracked, and only while an activity is current. The uri is handed on
        // whether or not it was tracked.
        if (UriUtils.isHttpUri(uri)) {
            if (MainApplication.getCurrentActivity() != null) {
                _trackerService.trackURLClicks(uri.toString(), UrlDestination.IN_DEVICE_BROWSER, location, overlayType);
            }
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Not tracking non-HTTP URI of: %s", uri);
        }
        return handleUri(uri);
    }

    /**
     * Send the specified uri to an external app. Local HTML files are sent to a browser,
     * everything else is routed according to its mime type.
     */
    public boolean handleUri(Uri uri) {
        final String mimeType = UriUtils.getMimeType(uri);
        boolean result;

        // Lowercasing with a fixed locale keeps the match independent of the device locale. The
        // "contains" check matches both "text/html" and "application/xhtml+xml".
        if (UriUtils.isFileUri(uri) && mimeType != null && mimeType.toLowerCase(Locale.ENGLISH).contains("html")) {
            // For HTML, prefer Chrome, then stock browser.
            Intent chrome = new Intent(Intent.ACTION_VIEW);
            chrome.setDataAndType(uri, mimeType);
            // This is an explicit component. If that app is absent nothing resolves, handleIntent
            // returns false, and the stock browser is tried next.
            chrome.setClassName("com.android.chrome", "com.android.chrome.Main");

            Intent browser = new Intent(Intent.ACTION_VIEW);
            browser.setDataAndType(uri, mimeType);
            browser.setClassName("com.android.browser", "com.android.browser.BrowserActivity");

            // Short-circuit: the browser intent is tried only when the Chrome one does not
            // resolve.
            result = handleIntent(chrome) || handleIntent(browser);
        } else {
            // Otherwise let Android figure out what to do with the MIME type.
            final Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // mimeType may be null here, in which case the intent resolves by uri alone.
            intent.setDataAndType(uri, mimeType);
            result = handleIntent(intent);
        }

        if (!result) {
            DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", uri);
        }
        return result;
    }

    /**
     * Get the current activity and determine if the Uri given to be handled by another app
     * If the list of activities is empty, this means nothing will be able to handle the Uri
     * @param uri The uri to be check with.
     * @return true if some activity can view the uri.
     */
    public boolean canHandleUri(Uri uri) {
        boolean result = false;

        if (uri != null) {
            final Context activity = MainApplication.getCurrentActivity();
            if (activity != null) {
                // Resolves by uri only, without the mime type that handleUri sets, so the answer
                // can differ from what handleUri finds.
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                List<ResolveInfo> activities = activity.getPackageManager().queryIntentActivities(intent, 0);
                if (activities != null && !activities.isEmpty()) {
                    result = true;
                }
            }
        }

        return result;
    }

    public boolean handleIntent(Intent intent) {
        boolean result = false;

        // An Activity is used as the context so startActivity needs no new-task flag.
        Activity context = MainApplication.getCurrentActivity();
        if (context == null) {
            DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No context available for the external intent: " + intent.getDataString());
        } else {
            result = handleIntent(intent, context);
        }

        return result;
    }

    private boolean handleIntent(final Intent intent, final Context context) {
        boolean result = false;
        // Query first so that startActivity is only tried when something resolves.
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, 0);
        if (activities != null && !activities.isEmpty()) {
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, e);

            }
            // Returns true once an activity resolved; an ActivityNotFoundException from the start
            // is only logged.
            result = true;
        } else {
            DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No activities available that can perform intent: " + intent.getDataString());
        }

        return result;
    }
}
