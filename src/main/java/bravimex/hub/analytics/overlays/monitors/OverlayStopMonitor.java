package bravimex.hub.analytics.overlays.monitors;

import bravimex.hub.analytics.AnalyticsEventHelper;
import bravimex.hub.analytics.EngagementType;
import bravimex.hub.analytics.TrackEvent;
import bravimex.hub.analytics.TrackEventType;
import bravimex.hub.signal.Signal;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the start events of overlays, so that a matching OverlayStop event can be dispatched
 * for each started overlay.
 */
public class OverlayStopMonitor {
    protected Signal.Handler<TrackEvent> _handler;
    protected Map<String, TrackEvent> _overlayStartEvents;
    /**
     * Non-null only while _handler.onDispatch runs for that overlay's stop, so handlers can ask
     * shouldSendOverlayStop.
     */
    private String _currentOverlayBeingStopped;

    /**
     * Create a OverlayStopMonitor, with the handlers to call.
     * @param handler Signal handler.
     */
    public OverlayStopMonitor(Signal.Handler<TrackEvent> handler) {
        _handler = handler;
        _overlayStartEvents = new HashMap<String, TrackEvent>();
    }

    /**
     * Check if overlay is monitored.
     * @param overlayName Name of the overlay.
     * @return True if monitored.
     */
    public boolean isOverlayMonitored(String overlayName) {
        return _overlayStartEvents.containsKey(overlayName);
    }

    /**
     * Checks if the overlay is the one whose stop event is currently being dispatched.
     * @param overlayName Name of the overlay.
     * @return True if event should be dispatched.
     */
    public boolean shouldSendOverlayStop(String overlayName) {
        return _currentOverlayBeingStopped != null && _currentOverlayBeingStopped.equals(overlayName);
    }

    /**
     * Dispatches OverlayStop events for all monitored overlays.
     * @param trackEvent event
     */
    public void dispatchOverlayStoppedEvents(TrackEvent trackEvent) {
        // This is done so that _overlayStartEvents can be modified while iterating.
        String[] overlaysToStop = _overlayStartEvents.keySet().toArray(new String[0]);

        // Every stop takes network and orientation from the same trackEvent. An empty map sends
        // nothing.
        for (String overlayName : overlaysToStop) {
            dispatchOverlayStoppedEvent(overlayName, trackEvent);
        }
    }

    /**
     * Monitors overlay start event.
     * @param trackEvent Start event of the overlay.
     */
    public void monitorOverlayStarted(TrackEvent trackEvent) {
        // Only the first start per overlay name is kept until a stop, so the stop carries the
        // first start's data.
        if (!isOverlayMonitored(trackEvent.overlayName)) {
            _overlayStartEvents.put(trackEvent.overlayName, trackEvent);
        }
    }

    /**
     * Monitors overlay stop event.
     * @param trackEvent Stop event of the overlay.
     */
    public void monitorOverlayStopped(TrackEvent trackEvent) {
        // Stops for overlays with no recorded start are dropped.
        if (isOverlayMonitored(trackEvent.overlayName)) {
            dispatchOverlayStoppedEvent(trackEvent.overlayName, trackEvent);
        }
    }

    /**
     * Dispatches an OverlayStop event, since an OverlayStart exists.
     * @param overlayName Name of the overlay.
     * @param trackEvent Track event.
     */
    protected void dispatchOverlayStoppedEvent(String overlayName, TrackEvent trackEvent) {
        // The cached start object itself becomes the stop event; it is not copied.
        TrackEvent oldEvent = _overlayStartEvents.get(overlayName);
        if (oldEvent != null) {

            // Dispatch a TrackEvent of type FOLIO_OVERLAY_STOP
            oldEvent.eventTypes.clear();
            oldEvent.eventTypes.add(TrackEventType.FOLIO_OVERLAY_STOP);

            // Include up-to-date network and orientation events.
            AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(oldEvent, trackEvent);

            // remove
            _overlayStartEvents.remove(overlayName);

            // Dispatch OverlayStopped.
            _currentOverlayBeingStopped = overlayName;
            // Removal happens before dispatch, so during the handler the overlay is no longer
            // monitored and a new start for it is recorded fresh.
            _handler.onDispatch(oldEvent);
            _currentOverlayBeingStopped = null;
        }
    }

    /**
     * Looks at _overlayStartEvents to see if the overlayName is in it and returns the engagement
     * type of the TrackEvent associated with that key.
     * @param overlayName Name of the overlay.
     * @return {@code EngagementType} value for the overlay name.
     */
    public EngagementType getEngagementTypeOfTriggeringOverlay(String overlayName) {
        TrackEvent overlayTrackEvent = _overlayStartEvents.get(overlayName);
        // Null when the overlay has no recorded start.
        EngagementType engagementType = null;
        if (overlayTrackEvent != null) {
            engagementType = overlayTrackEvent.engagementType;
        }
        return engagementType;
    }
}
