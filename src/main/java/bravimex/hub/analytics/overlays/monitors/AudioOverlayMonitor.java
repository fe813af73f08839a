package bravimex.hub.analytics.overlays.monitors;

import bravimex.hub.analytics.TrackEvent;
import bravimex.hub.analytics.TrackEventType;
import bravimex.hub.signal.Signal;

/**
 * Monitor overlay type audio, with the overlayName used on call.
 */
public class AudioOverlayMonitor extends OverlayStopMonitor {

    /**
     * Create a AudioOverlayMonitor, with the handlers to call.
     * @param handler - signal handler.
     */
    public AudioOverlayMonitor(Signal.Handler<TrackEvent> handler) {
        super(handler);
    }

    @Override
    public void monitorOverlayStarted(TrackEvent trackEvent) {
        // Checked before super, because super records the start and the overlay would then always
        // look monitored.
        boolean isFirstStart = true;
        if (isOverlayMonitored(trackEvent.overlayName)) {
            isFirstStart = false;
        }

        super.monitorOverlayStarted(trackEvent);

        // The copy is sent only for the first start of an overlay not yet monitored.
        if (isFirstStart) {
            // Dispatch AUDIO_STARTED.
            TrackEvent dupedEvent = TrackEvent.duplicateEventWithAllProperties(trackEvent,
                                                                               TrackEventType.AUDIO_STARTED);
            _handler.onDispatch(dupedEvent);
        }
    }

    /**
     * The start event must be read before super, which removes it from the map and rewrites its
     * types to FOLIO_OVERLAY_STOP. AUDIO_STOPPED is copied from it and sent after the stop.
     */
    @Override
    public void dispatchOverlayStoppedEvent(String overlayName, TrackEvent trackEvent) {
        // Store the old event for later.
        TrackEvent oldEvent = _overlayStartEvents.get(overlayName);

        // Main OverlayStop event dispatch.
        super.dispatchOverlayStoppedEvent(overlayName, trackEvent);

        // Secondary event: AUDIO_STOPPED.
        if (oldEvent != null) {
            // Dispatch AUDIO_STOPPED.
            TrackEvent dupedEvent = TrackEvent.duplicateEventWithAllProperties(oldEvent,
                                                                               TrackEventType.AUDIO_STOPPED);
            _handler.onDispatch(dupedEvent);
        }
    }
}
