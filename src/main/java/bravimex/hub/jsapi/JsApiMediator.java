package bravimex.hub.jsapi;

import bravimex.hub.MainApplication;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.utils.Version;
import bravimex.hub.utils.concurrent.ThreadUtils;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This class serves as an Adapter between the JavaScript API and the single
 * instance of the application
 */

public class JsApiMediator {
	/**
	 * 1024 * 1024 = 1,048,576 characters, compared with the length of the serialized JSON text.
	 */
	public static int MESSAGE_CHUNK_SIZE = 1024 * 1024;
	/**
	 * Insertion order is kept, so services are activated and their initial JSON appears in the
	 * "_initialize" batch in the order subclasses put them. Keyed by getName(), so a second
	 * service with the same name replaces the first.
	 */
	protected Map<String, JsApiService> _services = new LinkedHashMap<String, JsApiService>();
	@Inject
	ThreadUtils _threadUtils;
	private String _bridgeLocation = null;
	private Version _apiVersion = null;
	private String _apiId = null;
	private Boolean _canSendPartialInput = null;
	private WebView _webView = null;
	
	public JsApiMediator(WebView webView) {
		_webView = webView;
		// Injects all members annotated under @Inject
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	/**
	 * Parse an incoming message from the JS side
	 * 
	 * @param message
	 *            serialized messages from a single or multiple actions
	 */
	@JavascriptInterface
	public void out(String message) {
		// Accepts one message object or an array of them; any other top-level value is ignored. On
		// a JSONException the rest of an array is skipped, but earlier entries have already been
		// processed.
		try {			
			JSONTokener tokener = new JSONTokener(message);
			Object tokenizedObject = tokener.nextValue();
			
			if(tokenizedObject instanceof JSONArray) {
				JSONArray messages = (JSONArray) tokenizedObject;
				int size = messages.length();
				for(int i = 0; i < size; i++) {
					processJson(messages.getJSONObject(i));
				}
			} else if(tokenizedObject instanceof JSONObject) {
				processJson((JSONObject) tokenizedObject);
			}			
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, "Can't parse JSON data from bridge: %s", message);
		}
	}
	
	// Sends message directly from model layer to UI layer
	/**
	 * Set the path on a message, wrap it in an array and send it to the
	 * JavaScript bridge using loadUrl
	 * 
	 * @param message
	 *            A message from a service
	 * @param path
	 *            Root of the path
	 */
	public void sendJsonUpdate(JSONObject message, String path) {
		// Sets "path" on the caller's object itself. A service passes the same object to every
		// mediator, so each call writes the same key again.
		try {
			message.put("path", path);
			JSONArray messages = new JSONArray();
			messages.put(message);
			sendToBridge(messages, "_update");
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
		}
	}

	protected String getJsApiReadyEventType() {
		return "";
	}

	protected String getJsApiActionsEventType() {
		return "";
	}

	/**
	 * Runs on every ready event and activates every service again with this mediator. Null initial
	 * JSON is left out, and the batch is sent even when it is empty.
	 */
	private void initializeServices() {
		JSONArray messages = new JSONArray();
		JSONObject message;

		for (JsApiService service : _services.values()) {
			message = service.activate(this);
			if (message != null) {
				messages.put(message);
			}
		}
		sendToBridge(messages, "_initialize");
	}

	private void processJson(JSONObject jsonMessage) throws JSONException {

		JSONObject event = jsonMessage.getJSONObject("event");
		String type = event.getString("type");

		if (type.equals("BridgeInitialized")) {
			// Name of the JavaScript object used in every later loadUrl call, so this event has to
			// arrive before anything is sent.
			_bridgeLocation = event.getString("bridgeLocation");
		} else if (type.equals(getJsApiReadyEventType())) {
			_apiVersion = Version.fromString(event.getString("version"));
			_apiId = event.getString("id");
			DpsLog.v(DpsLogCategory.JS_BRIDGE, "%s: version: %s id: %s", getJsApiReadyEventType(), _apiVersion, _apiId);
			initializeServices();
		} else if (type.equals(getJsApiActionsEventType())) {
			JSONArray actions = event.getJSONArray("actions");
			int size = actions.length();

			for (int i = 0; i < size; i++) {
				JsApiAction action = new JsApiAction(actions.getJSONObject(i));

				// Actions for a destination with no registered service are dropped without a log.
				if (_services.containsKey(action.getDestination())) {
					_services.get(action.getDestination()).processAction(action);
				}
			}
		}
	}

	/**
	 * Computed once and cached, so _apiVersion must already be set by the ready event. For
	 * example, 1.0 gives false and 1.1 gives true.
	 */
	private boolean canSendPartialInput() {
		if (_canSendPartialInput == null) {
			// _apiVersion <= 1.0
			_canSendPartialInput = (_apiVersion.compareTo(new Version(1, 0)) <= 0) ? false : true;
		}

		return _canSendPartialInput;
	}

	private void sendToBridge(JSONArray messages, String destination) {
		final String messageString = messages.toString();

		if (canSendPartialInput() && messageString.length() > MESSAGE_CHUNK_SIZE) {
			// Messages over MESSAGE_CHUNK_SIZE are not split up
		}
		
		// loadUrl runs on the UI thread. The JSON text is inserted as a JavaScript literal, and
		// destination sits inside single quotes.
		_threadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_webView.loadUrl(String.format(Locale.US, "javascript:%s.input(%s,'%s')", _bridgeLocation, messageString,
						destination));
			}
		});
	}

	/**
	 * Null until the ready event arrives.
	 */
	public String getId() {
		return _apiId;
	}
}
