/*
 * Reports device and network facts to JavaScript as deviceService. getInitJson gathers a full
 * snapshot. onActivate subscribes to the NetworkUtils change signal and then pushes only
 * networkType and isOnline whenever connectivity changes.
 */
package bravimex.hub.jsapi;

import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.purchasing.PurchasingServiceFactory;
import bravimex.hub.signal.Signal;
import bravimex.hub.utils.DeviceUtils;
import bravimex.hub.utils.NetworkType;
import bravimex.hub.utils.NetworkUtils;

import android.net.NetworkInfo;
import android.os.Build;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class DeviceApi extends JsApiService {

	DeviceUtils _deviceUtils;
	NetworkUtils _networkUtils;
	PurchasingServiceFactory _purchasingServiceFactory;

	private Signal.Handler<NetworkInfo> _networkChangeHandler = null;

	@Inject
	DeviceApi(DeviceUtils deviceUtils, NetworkUtils networkUtils, PurchasingServiceFactory purchasingServiceFactory) {
		_deviceUtils = deviceUtils;
		_networkUtils = networkUtils;
		_purchasingServiceFactory = purchasingServiceFactory;
	}

	@Override
	public String getName() {
		return "deviceService";
	}

	@Override
	protected JSONObject getInitJson() {
		JSONObject dataJson = null;

		try {
			dataJson = new JSONObject();
			JSONObject updateJson = new JSONObject();

			dataJson.put("path", getName());
			updateJson.put("deviceId", _deviceUtils.getDeviceId());
			updateJson.put("os", "Android " + Build.VERSION.RELEASE);
			updateJson.put("deviceName", _deviceUtils.getDeviceName());
			// Purchasing counts as enabled exactly when the factory returns a non-null purchasing
			// service.
			updateJson.put("isPurchasingEnabled", _purchasingServiceFactory.getPurchasingService() != null);
			updateJson.put("isOnline", _networkUtils.isOnline());
			updateJson.put("networkType", NetworkType.getNetworkType(_networkUtils.getNetworkInfo()).toString());
			// The same device ID is sent a second time under omnitureVisitorId.
			updateJson.put("omnitureVisitorId", _deviceUtils.getDeviceId());

			dataJson.put("update", updateJson);
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
			// Returns null after logging if any put fails.
			dataJson = null;
		}
		return dataJson;
	}

	@Override
	public JSONObject onActivate() {
		_networkChangeHandler = new Signal.Handler<NetworkInfo>() {
			@Override
			public void onDispatch(NetworkInfo networkInfo) {
				// Change messages carry no path key, only update.
				JSONObject dataJson = new JSONObject();
				JSONObject updateJson = new JSONObject();
				// A null NetworkInfo, or one that is not connected, counts as offline, and offline
				// reports UNKNOWN as the network type without asking NetworkType. Example: a null
				// argument gives {networkType: UNKNOWN's string, isOnline: false}.
				boolean isOnline = networkInfo != null && networkInfo.isConnected();
				try {
					updateJson.put("networkType", isOnline ? NetworkType.getNetworkType(networkInfo).toString()
							: NetworkType.UNKNOWN.toString());
					updateJson.put("isOnline", isOnline);
					dataJson.put("update", updateJson);
				} catch (JSONException e) {
					DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
				}
				// Sent even when a put failed, in which case the update may be partial or missing.
				sendUpdate(dataJson);
			}
		};
		_networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);

		return super.onActivate();
	}

}
