/*
 * Receives analytics calls from JavaScript under the name analyticsService and forwards them to
 * TrackerService. The init payload carries only that name as its path. call reads method, event
 * and event.variables from the action data, then takes one of three tracking paths. Purchase start
 * and purchase complete both go to trackFolioPurchaseExtra, while a custom event first maps the
 * event's analyticsEvent name to a TrackEventType through getCustomEventType. Absent variables are
 * read as empty strings, so the tracker gets no nulls for them.
 */
package bravimex.hub.jsapi;

import bravimex.hub.analytics.PurchaseType;
import bravimex.hub.analytics.TrackEventType;
import bravimex.hub.analytics.TrackerService;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class AnalyticsApi extends JsApiService {
	/**
	 * Set once by the injected constructor and used by every tracking branch of call.
	 */
	TrackerService _trackerService;
	
	@Inject
	AnalyticsApi(TrackerService trackerService){
		 _trackerService = trackerService;
	}
	
	@Override
	public String getName() {
		return "analyticsService";
	}

	@Override
	protected JSONObject getInitJson() {
		// Returns null after logging the error if building the JSON fails.
		JSONObject dataJson = null;
		try {
			dataJson = new JSONObject();
			dataJson.put("path", getName());
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
			dataJson = null;
		}
		return dataJson;
	}

	@Override
	protected void call(JsApiAction action) {
		try {
			// getString and getJSONObject throw JSONException when a key is missing or has the
			// wrong type. So an action without method, event or event.variables ends in the catch
			// below, even when the method name is unsupported.
			String methodName = action.data.getString("method");
			JSONObject event = action.data.getJSONObject("event");
			JSONObject variables = event.getJSONObject("variables");
			if(methodName.equals("trackPurchaseStart")){
				// Purchase start passes an empty string as the sixth argument, where
				// trackPurchaseComplete passes variables.purchasePrice. The other arguments are
				// read the same way in both branches.
				_trackerService.trackFolioPurchaseExtra(
						TrackEventType.FOLIO_PURCHASE_START, 
						PurchaseType.fromString(variables.optString("entitlementCategory")),
						variables.optString("productId"), 
						"", 
						variables.optString("folioManifestId"), 
						"", 
						null, 
						null, 
						variables.optString("screenId"),
						variables.optString("stackId"), 
						variables.optString("stackTitle"),
						variables.optString("customVariable1"), 
						variables.optString("customVariable2"), 
						variables.optString("customVariable3"), 
						variables.optString("customVariable4"), 
						variables.optString("customVariable5"), 
						variables.optString("customVariable6"), 
						variables.optString("customVariable7"), 
						variables.optString("customVariable8"), 
						variables.optString("customVariable9"), 
						variables.optString("customVariable10"));
			}else if (methodName.equals("trackPurchaseComplete")){
				_trackerService.trackFolioPurchaseExtra(
						TrackEventType.FOLIO_PURCHASE_COMPLETE, 
						PurchaseType.fromString(variables.optString("entitlementCategory")), 
						variables.optString("productId"), 
						"", 
						variables.optString("folioManifestId"), 
						variables.optString("purchasePrice"),	
						null,
						null, 
						variables.optString("screenId"),
						variables.optString("stackId"), 
						variables.optString("stackTitle"),
						variables.optString("customVariable1"), 
						variables.optString("customVariable2"), 
						variables.optString("customVariable3"), 
						variables.optString("customVariable4"), 
						variables.optString("customVariable5"), 
						variables.optString("customVariable6"), 
						variables.optString("customVariable7"), 
						variables.optString("customVariable8"), 
						variables.optString("customVariable9"), 
						variables.optString("customVariable10"));
			}else if (methodName.equals("trackCustomEvent")){
				// analyticsEvent is read from event itself, not from variables. A name outside
				// customEvent1 to customEvent10 yields null, and the call is then dropped without
				// a log entry.
				TrackEventType eventType = getCustomEventType(event.optString("analyticsEvent"));
				if(eventType != null){
					_trackerService.trackCustom(
							eventType, 
							variables.optString("productId"),
							variables.optString("folioManifestId"), 
							variables.optString("purchasePrice"), 
							variables.optString("screenId"),
							variables.optString("stackId"), 
							variables.optString("stackTitle"),
							variables.optString("customVariable1"), 
							variables.optString("customVariable2"), 
							variables.optString("customVariable3"), 
							variables.optString("customVariable4"), 
							variables.optString("customVariable5"), 
							variables.optString("customVariable6"), 
							variables.optString("customVariable7"), 
							variables.optString("customVariable8"), 
							variables.optString("customVariable9"), 
							variables.optString("customVariable10"));
				}
			}
			else{
				// Method names are compared case-sensitively, so trackpurchasestart also lands
				// here.
				DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
			}
		}
		catch (JSONException e){
			DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
		}
	}
		

	/**
	 * Maps an exact, case-sensitive name to its event type, for example customEvent3 to
	 * CUSTOM_EVENT3. Anything else returns null, including customEvent11, an empty string or null.
	 */
	private TrackEventType getCustomEventType(String customEventName) {
		TrackEventType customEventType = null;
		if(customEventName != null){
			if (customEventName.equals("customEvent1")){
				customEventType = TrackEventType.CUSTOM_EVENT1;
			}
			else if (customEventName.equals("customEvent2")){
				customEventType = TrackEventType.CUSTOM_EVENT2;	
			}
			else if (customEventName.equals("customEvent3")){
				customEventType = TrackEventType.CUSTOM_EVENT3;		
			}
			else if (customEventName.equals("customEvent4")){
				customEventType = TrackEventType.CUSTOM_EVENT4;	
			}
			else if (customEventName.equals("customEvent5")){
				customEventType = TrackEventType.CUSTOM_EVENT5;			
			}
			else if (customEventName.equals("customEvent6")){
				customEventType = TrackEventType.CUSTOM_EVENT6;			
			}
			else if (customEventName.equals("customEvent7")){
				customEventType = TrackEventType.CUSTOM_EVENT7;			
			}
			else if (customEventName.equals("customEvent8")){
				customEventType = TrackEventType.CUSTOM_EVENT8;
			}
			
			else if (customEventName.equals("customEvent9")){
				customEventType = TrackEventType.CUSTOM_EVENT9;
			}
			
			else if (customEventName.equals("customEvent10")){
				customEventType = TrackEventType.CUSTOM_EVENT10;
			}
		}
		return customEventType;
	}


}
