package bravimex.hub.jsapi;

import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;

import com.google.common.base.Strings;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

/**
 * An abstract service with behaviour for JS API interaction.
 */
public abstract class JsApiService {
	/**
	 * One flag for the service's lifetime. Once set, onActivate never runs again, even for a
	 * mediator added later.
	 */
	protected boolean _active = false;
	/**
	 * A mediator added twice is kept once, and sendUpdate can iterate while activate adds a
	 * mediator.
	 */
	protected Set<JsApiMediator> _mediators = new CopyOnWriteArraySet<JsApiMediator>();

	/**
	 * When this service is first activated through the activate method,
	 * onActivate will be called. The object returned will be sent to the JS
	 * side.
	 * 
	 * @return The initial JSON of this service
	 */
	public JSONObject onActivate() {
		return getInitJson();
	}

	/**
	 * Sets the service as active, stores the mediator object, and returns the
	 * object returned by onActivate() on the first activation, or by
	 * getInitJson() afterwards.
	 * 
	 * @param mediator
	 *            The instance of a JsApiMediator
	 * @return The initial JSON of this service
	 */
	public JSONObject activate(JsApiMediator mediator) {
		// Registered before the flag check, so every mediator receives later updates. Mediators
		// after the first get only getInitJson().
		_mediators.add(mediator);
		JSONObject json = null;

		if (!_active) {
			_active = true;
			json = onActivate();
		} else {
			json = getInitJson();
		}
		
		return json;
	}

	/**
	 * Calls either add or call
	 * 
	 * @param action
	 *            The action from the JS side
	 */
	public void processAction(JsApiAction action) {
		if (action.action.equals("add")) {
			add(action);
		} else if (action.action.equals("call")) {
			call(action);
		} else {
			DpsLog.w(DpsLogCategory.JS_BRIDGE, "Unknown JS action: %s", action.action);
		}
	}

	/**
	 * This may be called by processAction. Functionality should be implemented
	 * per class
	 * 
	 * @param action
	 *            The action from the JS side
	 */
	protected void add(JsApiAction action) {
		// Do nothing
	}

	/**
	 * This may be called by processAction. Functionality should be implemented
	 * per class
	 * 
	 * @param action
	 *            The action from the JS side
	 */
	protected void call(JsApiAction action) {
		// Do nothing
	}

	/**
	 * This method calls the main sendUpdate with a null subPath
	 * 
	 * @param message
	 *            The message
	 */
	protected void sendUpdate(JSONObject message) {
		sendUpdate(message, null);
	}

	/**
	 * This method sends a message to the service's mediators where the message
	 * will eventually reach the UI layer.
	 * 
	 * @param message The message
	 * @param subPath Path below the service name, may be null or empty
	 */
	protected void sendUpdate(JSONObject message, String subPath) {
		// Updates sent before the first activation are dropped. For example, the name
		// "libraryService" with subPath "folioMap" gives "libraryService.folioMap".
		if (_active) {
			String basePath = getName();
			String path;

			if (!Strings.isNullOrEmpty(subPath)) {
				path = basePath + "." + subPath;
			} else {
				path = basePath;
			}

			// The same message object goes to every mediator.
			for (JsApiMediator mediator : _mediators) {
				mediator.sendJsonUpdate(message, path);
			}
		}
	}
	
	public abstract String getName();
	
	/**
	 * This is where the JSON object needed to update the frontend with the
	 * latest changes to the application state will be built.
	 * @return The initial JSON of this service
	 */
	protected abstract JSONObject getInitJson();
}
