/*
 * Answers JavaScript queries about the app under the name configurationService. The init payload
 * reports the application ID, the marketing version and the viewer version. call supports only
 * canOpenURL. For that method it asks ExternalIntentHandler whether the parsed URL can be handled,
 * and replies with the result alongside the caller's callbackId.
 */
package bravimex.hub.jsapi;

import bravimex.hub.MainApplication;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.utils.DeviceUtils;
import bravimex.hub.utils.ExternalIntentHandler;

import android.net.Uri;

import com.google.common.base.Strings;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationApi extends JsApiService {

	private DeviceUtils _deviceUtils;
	private ExternalIntentHandler _externalIntentHandler;

	@Inject
	public ConfigurationApi(DeviceUtils deviceUtils, ExternalIntentHandler externalIntentHandler) {
		_deviceUtils = deviceUtils;
		_externalIntentHandler = externalIntentHandler;
	}

	@Override
	public String getName() {
		return "configurationService";
	}

	@Override
	protected JSONObject getInitJson() {
		JSONObject dataJson = null;
		try {
			dataJson = new JSONObject();
			JSONObject initUpdatesJson = new JSONObject();

			dataJson.put("path", getName());
			initUpdatesJson.put("applicationID", _deviceUtils.getApplicationId());
			initUpdatesJson.put("applicationVersion", _deviceUtils.getMarketingVersion());
			initUpdatesJson.put("adobeApplicationVersion", MainApplication.VIEWER_VERSION.toString());

			dataJson.put("update", initUpdatesJson);
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
			dataJson = null;
		}
		return dataJson;
	}

	@Override
	protected void call(JsApiAction action) {
		try {
			String methodName = action.data.getString("method");
			if (methodName.equals("canOpenURL")) {
				// A missing url or callbackId throws here and is logged by the catch. A present
				// but empty one passes this point, and then no reply is sent.
				String url = action.data.getString("url");
				String callbackId = action.data.getString("callbackId");
				if (!Strings.isNullOrEmpty(url) && !Strings.isNullOrEmpty(callbackId)) {
					// The reply has no path, only update with callbackId and urlCanBeOpened.
					JSONObject dataJson = new JSONObject();
					JSONObject updateJson = new JSONObject();

					updateJson.put("callbackId", callbackId);
					updateJson.put("urlCanBeOpened", canUrlBeOpened(url));

					dataJson.put("update", updateJson);
					sendUpdate(dataJson);
				}
			} else {
				DpsLog.w(DpsLogCategory.JS_BRIDGE,
						"Warning: the method received from javascript is not supported by native viewer");
			}
		} catch (JSONException e) {
			DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
		}
	}

	/**
	 * Returns false when parsing or the handler check throws, so a bad URL reads as cannot be
	 * opened.
	 */
	private boolean canUrlBeOpened(String url) {
		boolean canUrlBeOpened = false;
		try {
			Uri uriUrl = Uri.parse(url);
			canUrlBeOpened = _externalIntentHandler.canHandleUri(uriUrl);
		} catch (Exception e) {
			// error parsing the url
		}
		return canUrlBeOpened;
	}

}
