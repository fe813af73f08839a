/*
 * Parses one bridge message into "action", "path" and "data"; the constructor throws JSONException
 * if any is missing.
 */
package bravimex.hub.jsapi;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class JsApiAction {

    private static final Pattern _pathPattern = Pattern.compile("\\.");

    public final String action;
    public final String path;
    public final JSONObject data;

    public JsApiAction(JSONObject json) throws JSONException {
        action = json.getString("action");
        path = json.getString("path");
        data = json.getJSONObject("data");
    }

    /**
     * Path text before the first dot, e.g. "folioDataService.x" gives "folioDataService"; a
     * dotless path comes back whole.
     */
    public String getDestination() {
        return _pathPattern.split(path)[0];
    }

}
