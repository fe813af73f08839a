/*
 * Turns each TrackEvent into recorder actions. track first refreshes the recorder's endpoint from
 * settings, then builds one context map from the event's non-null properties, and then records one
 * action for each type in the event's list, all sharing that same map. Keys are added in a fixed
 * order, and any property left null is omitted rather than sent as an empty or "null" value.
 */
package bravimex.hub.analytics;

import bravimex.hub.configuration.SettingsService;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;

import bravimex.stub.analytics.AnalyticsRecorder;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Maps each TrackEvent to the analytics SDK: one action per event type, named after the type,
 * with the event's set properties as context data. The SDK is the recording stand-in in stubs/;
 * it also sends each action to the "Endpoints/Analytics" setting when that is given.
 */
@Singleton
public class OmnitureTracker {
    static final String ENDPOINT_SETTING = "Endpoints/Analytics";

    private final SettingsService _settingsService;
    private final AnalyticsRecorder _recorder = AnalyticsRecorder.getInstance();

    @Inject
    public OmnitureTracker(SettingsService settingsService) {
        _settingsService = settingsService;
    }

    public void track(TrackEvent event) {
        // Read on each call, so an endpoint that the config service delivers later is used.
        _recorder.setEndpoint(_settingsService.getString(ENDPOINT_SETTING));
        // Built once, before the loop, so every type on a multi-type event reports identical
        // context.
        Map<String, String> contextData = getContextData(event);
        // Each type becomes its own action, named by the enum constant, for example "APP_START".
        // An event with an empty type list records nothing.
        for (TrackEventType type : event.eventTypes) {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Tracking %s %s", type, contextData);
            _recorder.trackAction(type.name(), contextData);
        }
    }

    private static Map<String, String> getContextData(TrackEvent e) {
        // A LinkedHashMap keeps insertion order, so both the log line and the recorder see the
        // keys in the order they are written below.
        Map<String, String> data = new LinkedHashMap<String, String>();
        put(data, "network", e.network);
        put(data, "orientation", e.orientation);
        put(data, "folioId", e.folioId);
        put(data, "issueId", e.issueId);
        put(data, "productId", e.productId);
        // Reported by its server notation rather than its enum name, so SINGLE is sent as
        // "receipt".
        put(data, "purchaseType", e.purchaseType == null ? null : e.purchaseType.getViewerPurchaseTypeNotation());
        put(data, "price", e.price);
        put(data, "priceAmountMicros", e.priceAmountMicros);
        put(data, "currencyCode", e.currencyCode);
        put(data, "subscriberId", e.subscriberId);
        put(data, "subscriberType", e.subscriberType);
        // Enums and Integers go through toString, so NETWORK_ERROR is sent as "NETWORK_ERROR" and
        // a stackIndex of 3 as "3".
        put(data, "downloadError", e.downloadErrorType);
        put(data, "pathingState", e.pathingState);
        put(data, "screenId", e.screenId);
        put(data, "stackId", e.stackId);
        put(data, "stackTitle", e.stackTitle);
        if (e.customVariables != null) {
            for (int i = 0; i < e.customVariables.length; i++) {
                // Keys are numbered from 1, so index 0 becomes customVariable1 and index 9 becomes
                // customVariable10. A null entry is skipped without renumbering: with only cv2
                // null, the keys are customVariable1 and customVariable3 onward.
                put(data, "customVariable" + (i + 1), e.customVariables[i]);
            }
        }
        put(data, "overlayName", e.overlayName);
        put(data, "overlayType", e.overlayType);
        put(data, "engagementType", e.engagementType);
        put(data, "triggeringOverlayName", e.triggeringOverlayName);
        put(data, "triggeringOverlayType", e.triggeringOverlayType);
        put(data, "triggeringEngagementType", e.triggeringEngagementType);
        put(data, "stackIndex", e.stackIndex);
        put(data, "screenIndex", e.screenIndex);
        put(data, "videoTime", e.videoTime);
        put(data, "videoDuration", e.videoDuration);
        put(data, "url", e.url);
        put(data, "urlDestination", e.urlDestination);
        return data;
    }

    private static void put(Map<String, String> data, String key, Object value) {
        // A null value leaves its key out entirely, which is how unset properties stay absent from
        // the context data.
        if (value != null) {
            data.put(key, value.toString());
        }
    }
}
