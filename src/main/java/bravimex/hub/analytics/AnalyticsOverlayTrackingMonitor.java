package bravimex.hub.analytics;

import bravimex.hub.MainApplication;
import bravimex.hub.analytics.overlays.monitors.AudioOverlayMonitor;
import bravimex.hub.analytics.overlays.monitors.OverlayStopMonitor;
import bravimex.hub.analytics.overlays.monitors.VideoOverlayMonitor;
import bravimex.hub.foliomodel.parser.OverlayType;
import bravimex.hub.signal.Signal;

import javax.inject.Inject;

/**
 * Receives every event that TrackerService sends and hands it on to OmnitureTracker. Overlay
 * starts are kept by the overlay monitors, which send the matching stops (and the audio and video
 * events derived from them); app and folio closes stop every overlay still running.
 */
public class AnalyticsOverlayTrackingMonitor {
    @Inject OmnitureTracker _omnitureTracker;

    private final Signal.Handler<TrackEvent> _sink = new Signal.Handler<TrackEvent>() {
        @Override
        public void onDispatch(TrackEvent event) {
            _omnitureTracker.track(event);
        }
    };

    /**
     * Held here because signals keep their handlers weakly.
     */
    private final Signal.Handler<TrackEvent> _trackEventHandler = new Signal.Handler<TrackEvent>() {
        @Override
        public void onDispatch(TrackEvent event) {
            onTrackEvent(event);
        }
    };

    private final OverlayStopMonitor _overlayMonitor = new OverlayStopMonitor(_sink);
    private final AudioOverlayMonitor _audioMonitor = new AudioOverlayMonitor(_sink);
    private final VideoOverlayMonitor _videoMonitor = new VideoOverlayMonitor(_sink);

    public AnalyticsOverlayTrackingMonitor(Signal<TrackEvent> trackEventSignal) {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        trackEventSignal.add(_trackEventHandler);
    }

    private synchronized void onTrackEvent(TrackEvent event) {
        // A video event takes the engagement type of the start it belongs to.
        _videoMonitor.updateEventFromStart(event);

        TrackEventType type = event.eventTypes.get(0);
        switch (type) {
            case FOLIO_OVERLAY_START:
                if (event.triggeringOverlayName != null) {
                    event.triggeringEngagementType = getMonitor(event.triggeringOverlayType)
                        .getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayName);
                }
                _sink.onDispatch(event);
                getMonitor(event.overlayType).monitorOverlayStarted(event);
                break;
            case FOLIO_OVERLAY_STOP:
                // The monitor sends the stop from the cached start, or nothing without a start.
                getMonitor(event.overlayType).monitorOverlayStopped(event);
                break;
            case VIDEO_STARTED:
            case VIDEO_STOPPED:
            case VIDEO_PAUSED:
            case VIDEO_RESUMED:
                // Sent from the video's cached start, and only when there is one.
                TrackEvent milestone = _videoMonitor.getMilestoneVideoEvent(event.overlayName, type);
                if (milestone != null) {
                    AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(milestone, event);
                    milestone.videoTime = event.videoTime;
                    milestone.videoDuration = event.videoDuration;
                    _sink.onDispatch(milestone);
                }
                break;
            case APP_CLOSE:
            case FOLIO_CLOSE:
                _overlayMonitor.dispatchOverlayStoppedEvents(event);
                _audioMonitor.dispatchOverlayStoppedEvents(event);
                _videoMonitor.dispatchOverlayStoppedEvents(event);
                _sink.onDispatch(event);
                break;
            default:
                _sink.onDispatch(event);
                break;
        }
    }

    private OverlayStopMonitor getMonitor(OverlayType overlayType) {
        if (overlayType == OverlayType.AUDIO) {
            return _audioMonitor;
        } else if (overlayType == OverlayType.VIDEO) {
            return _videoMonitor;
        }
        return _overlayMonitor;
    }
}
