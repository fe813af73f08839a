/*
 * Stand-in for the analytics vendor SDK that OmnitureTracker reports to (the vendor's library
 * cannot be had). It records each tracked action in memory and, when an endpoint is set, POSTs it
 * as JSON ({"action": name, "data": {...}}) to that endpoint, e.g. the local server stand-in at
 * http://127.0.0.1:8089/analytics. It sends nothing anywhere else.
 */
package bravimex.stub.analytics;

import android.util.Log;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class AnalyticsRecorder {

    /** One recorded action with its context data. */
    public static final class Action {
        public final String name;
        public final Map<String, String> data;

        Action(String name, Map<String, String> data) {
            this.name = name;
            this.data = Collections.unmodifiableMap(new LinkedHashMap<String, String>(data));
        }
    }

    private static final String TAG = "AnalyticsRecorder";
    private static final AnalyticsRecorder INSTANCE = new AnalyticsRecorder();

    private final List<Action> _actions = new ArrayList<Action>();
    private volatile String _endpoint;
    private final ExecutorService _sender = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "AnalyticsRecorder");
            t.setDaemon(true);
            return t;
        }
    });

    private AnalyticsRecorder() {
    }

    public static AnalyticsRecorder getInstance() {
        return INSTANCE;
    }

    /** @param endpoint URL to POST each action to, or null to only record. */
    public void setEndpoint(String endpoint) {
        _endpoint = endpoint;
    }

    public void trackAction(String name, Map<String, String> contextData) {
        final Action action = new Action(name, contextData);
        synchronized (_actions) {
            _actions.add(action);
        }
        final String endpoint = _endpoint;
        if (endpoint != null && endpoint.length() > 0) {
            _sender.execute(new Runnable() {
                @Override
                public void run() {
                    post(endpoint, action);
                }
            });
        }
    }

    public List<Action> getRecordedActions() {
        synchronized (_actions) {
            return new ArrayList<Action>(_actions);
        }
    }

    public void clear() {
        synchronized (_actions) {
            _actions.clear();
        }
    }

    private static void post(String endpoint, Action action) {
        HttpURLConnection connection = null;
        try {
            JSONObject body = new JSONObject();
            body.put("action", action.name);
            body.put("data", new JSONObject(action.data));
            byte[] bytes = body.toString().getBytes("UTF-8");

            connection = (HttpURLConnection) new URL(endpoint).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                Log.w(TAG, "Analytics endpoint answered " + code);
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not send analytics action " + action.name, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
