package bravimex.hub.jsapi;

import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Robolectric's web view keeps only the last URL; the page side of a bridge needs every one, so
 * this shadow keeps them all and reads back the messages a mediator sent to the page.
 */
@Implements(WebView.class)
public class ShadowRecordingWebView extends ShadowWebView {

    private static final Pattern INPUT = Pattern.compile("^javascript:[\\w.]+\\.input\\((.*),'(\\w+)'\\)$", Pattern.DOTALL);

    private final List<String> _urls = new CopyOnWriteArrayList<String>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        _urls.add(url);
    }

    public static List<String> loadedUrls(WebView view) {
        return ((ShadowRecordingWebView) Shadow.extract(view))._urls;
    }

    /** The messages sent to the page's input(messages, destination), in order, for one destination. */
    public static List<JSONObject> messages(WebView view, String destination) throws JSONException {
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (String url : loadedUrls(view)) {
            Matcher m = INPUT.matcher(url);
            if (m.matches() && m.group(2).equals(destination)) {
                JSONArray array = new JSONArray(m.group(1));
                for (int i = 0; i < array.length(); i++) {
                    result.add(array.getJSONObject(i));
                }
            }
        }
        return result;
    }

    /** The last message sent to the page on the given path, or null. */
    public static JSONObject lastUpdate(WebView view, String path) throws JSONException {
        JSONObject last = null;
        for (JSONObject message : messages(view, "_update")) {
            if (path.equals(message.optString("path"))) {
                last = message;
            }
        }
        return last;
    }
}
