package bravimex.hub.analytics.overlays.monitors;

import bravimex.hub.analytics.AnalyticsEventHelper;
import bravimex.hub.analytics.TrackEvent;
import bravimex.hub.analytics.TrackEventType;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.foliomodel.parser.OverlayType;
import bravimex.hub.signal.Signal;

/**
 * Monitor overlay type video.
 */
public class VideoOverlayMonitor extends OverlayStopMonitor {

    /**
     * Create a VideoOverlayMonitor, with the handlers to call.
     * @param handler - signal handler.
     */
    public VideoOverlayMonitor(Signal.Handler<TrackEvent> handler) {
        super(handler);
    }

    /**
     * If the passed in event is of overlay type video, and _overlayStartEvents has a start for that, then
     * update the EngagementType.
     * @param trackEvent track event.
     * @return trackEvent updated track event if overlay type video.
     */
    public TrackEvent updateEventFromStart(TrackEvent trackEvent) {
        // Only video events are changed. The same instance is mutated and returned, and it stays
        // unchanged when no start is recorded.
        if (trackEvent.overlayType == OverlayType.VIDEO) {
            if (_overlayStartEvents.containsKey(trackEvent.overlayName)) {
                TrackEvent oldEvent = _overlayStartEvents.get(trackEvent.overlayName);
                trackEvent.engagementType = oldEvent.engagementType;
            }
        }
        return trackEvent;
    }

    /**
     * getMilestoneVideoEvent checks if a start tracking event has occurred for this overlay
     * and then if it has, clears its event types, adds the passed in type and returns it.
     *
     * @param overlayName       name of the overlay.
     * @param trackEventType    type of event being tracked.
     * @return TrackEvent       cached start event for tracking, or null if there is none.
     */
    public TrackEvent getMilestoneVideoEvent(String overlayName,
                                             TrackEventType trackEventType) {
        // Callers get null when no start was recorded.
        TrackEvent milestoneEvent = null;
        if (!_overlayStartEvents.containsKey(overlayName)) {
            DpsLog.e(DpsLogCategory.ANALYTICS, "Video-Milestone id: %s not tracked (no start " +
                "event found)", overlayName);
        } else {
            // The cached start object itself is returned and stays in the map. Its types hold the
            // milestone type until the next milestone or stop rewrites them.
            milestoneEvent = _overlayStartEvents.get(overlayName);
            milestoneEvent.eventTypes.clear();
            milestoneEvent.eventTypes.add(trackEventType);

            // Include up-to-date network and orientation events.
            AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(milestoneEvent, milestoneEvent);
        }
        return milestoneEvent;
    }
}
