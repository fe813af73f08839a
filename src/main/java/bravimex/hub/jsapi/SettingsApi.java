/*
 * Reports to a JavaScript bridge whether analytics tracking is enabled, and opens the settings
 * screen when asked. getInitJson gives the starting state, and call dispatches incoming actions by
 * their "method" field. onActivate subscribes to the tracker's enabled signal, so later changes
 * are pushed through sendUpdate under "analytics". The initial state and the updates both read the
 * TrackerService given to the constructor.
 */
package bravimex.hub.jsapi;

import bravimex.hub.MainApplication;
import bravimex.hub.analytics.TrackerService;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.library.settings.SettingsActivity;
import bravimex.hub.signal.Signal;

import android.app.Activity;
import android.content.Intent;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exposes the analytics tracker setting to JavaScript and opens the settings screen on request.
 */
public class SettingsApi extends JsApiService {

    private TrackerService _trackerService;
    /**
     * Null until onActivate builds the handler and adds it to the tracker signal.
     */
    private Signal.Handler<Boolean> _changeHandler = null;

    @Inject
    public SettingsApi(TrackerService trackerService) {
        _trackerService = trackerService;
    }

    public String getName(){
        return "settingsService";
    }

    @Override
    protected JSONObject getInitJson() {

        // Builds {"path":"settingsService","update":{"analytics":{"update":{"isEnabled":<tracker
        // state>,"isSupported":true}}}}. Any JSONException is logged, and null is returned instead
        // of a partial object.
        JSONObject init = null;

        try {
            init = new JSONObject();
            JSONObject inner = new JSONObject();
            init.put("path", getName());

            JSONObject track = new JSONObject();
            track.put("isEnabled", _trackerService.getTrackerEnabled());
            // isSupported flag
            track.put("isSupported", true);

            JSONObject update = new JSONObject();
            update.put("update", track);

            inner.put("analytics", update);
            init.put("update", inner);
        }catch(JSONException e){
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            init = null;
        }

        return init;
    }

    @Override
    protected void call(JsApiAction action) {
        try {
            // Data without a "method" string throws JSONException and ends in the warning below;
            // any other method name only logs a warning.
            if(action.data.getString("method").equals("displaySettingsDialog")){
                Activity activity = MainApplication.getCurrentActivity();
                Intent intent = new Intent(activity, SettingsActivity.class);
                // Brings an already running settings activity to the front of its task instead of
                // stacking a second one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                activity.startActivityForResult(intent, 0);
            } else{
            DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
            }
        }catch(JSONException e){
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

    @Override
    public JSONObject onActivate(){

        _changeHandler = new Signal.Handler<Boolean>(){
            @Override
            public void onDispatch(Boolean isEnabled) {
                // A change to false sends {"path":"settingsService","update":{"isEnabled":false}},
                // with "analytics" as the second argument.
                JSONObject update = new JSONObject();
                JSONObject data = new JSONObject();
                try{
                    update.put("path", getName());
                    data.put("isEnabled", isEnabled);
                    update.put("update", data);
                    sendUpdate(update, "analytics");
                }catch(JSONException e){
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }
            }
        };
        _trackerService.getTrackerEnabledSignal().add(_changeHandler);

        return super.onActivate();

    }
}
