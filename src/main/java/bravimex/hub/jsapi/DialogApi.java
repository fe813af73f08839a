/*
 * A singleton JavaScript bridge service, registered as "dialogService", that reads "method" and
 * "url" from each call action's data. For "open" it launches the in-app browser activity on the
 * current activity; for "openExternal" it passes the parsed URI to the injected
 * ExternalIntentHandler; any other method is only logged.
 */
package bravimex.hub.jsapi;

import bravimex.hub.MainApplication;
import bravimex.hub.InAppBrowserActivity;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.utils.ExternalIntentHandler;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class DialogApi extends JsApiService {

    ExternalIntentHandler _externalIntentHandler;

    @Inject
    public DialogApi(ExternalIntentHandler externalIntentHandler) {
        _externalIntentHandler = externalIntentHandler;
    }

    @Override
    public String getName() {
        return "dialogService";
    }

    @Override
    protected JSONObject getInitJson() {
        // On a JSONException the caller gets null rather than a partly built object.
        JSONObject initJson = null;
        try {
            initJson = new JSONObject();
            initJson.put("path", getName());
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            initJson = null;
        }

        return initJson;
    }

    @Override
    protected void call(JsApiAction action) {
        try {
            // Both keys are required: getString throws if either is absent, so a call with no
            // "url" is logged at the catch below and nothing opens, whatever the method.
            String method = action.data.getString("method");
            String url = action.data.getString("url");

            // Method names are matched exactly and case-sensitively.
            if (method.equals("open"))
                openUrl(url);
            else if (method.equals("openExternal"))
                _externalIntentHandler.handleUri(Uri.parse(url));
            else
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");

        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

    private void openUrl(String url) {

        // With no current activity there is nothing to start from, so the URL is dropped after
        // logging an error.
        Activity currentActivity = MainApplication.getCurrentActivity();
        if (currentActivity != null) {
            Intent intent = new Intent(currentActivity, InAppBrowserActivity.class);
            intent.putExtra("url", url);
            // This flag brings an existing InAppBrowserActivity in the task to the front instead
            // of stacking a new instance.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            currentActivity.startActivity(intent);
        }
        else
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the currentActivity is null");
    }
}
