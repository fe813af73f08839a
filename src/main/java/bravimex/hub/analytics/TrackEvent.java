package bravimex.hub.analytics;

import bravimex.hub.foliomodel.parser.OverlayType;
import bravimex.hub.model.Orientation;

import java.util.ArrayList;
import java.util.List;

/**
 * One analytics event: its types and every property that a track call gives it. Unset properties
 * stay null.
 */
public class TrackEvent implements Cloneable {
    /**
     * Mutable, so monitors can turn a cached start event into its stop or milestone event.
     */
    public List<TrackEventType> eventTypes = new ArrayList<TrackEventType>();

    // Context at the time of the event
    public String network;
    public Orientation orientation;

    // Folio, purchase and download
    public String folioId;
    public String issueId;
    public String productId;
    public PurchaseType purchaseType;
    public String price;
    public String priceAmountMicros;
    public String currencyCode;
    public String subscriberId;
    public String subscriberType;
    public AnalyticsFolioDownloadErrorType downloadErrorType;
    public AnalyticsFolioDownloadPathingState pathingState;

    // Values the HTML library passes through
    public String screenId;
    public String stackId;
    public String stackTitle;
    public String[] customVariables;

    // Overlays, pages and links
    public String overlayName;
    public OverlayType overlayType;
    public EngagementType engagementType;
    public String triggeringOverlayName;
    public OverlayType triggeringOverlayType;
    public EngagementType triggeringEngagementType;
    public Integer stackIndex;
    public Integer screenIndex;
    public Integer videoTime;
    public Integer videoDuration;
    public String url;
    public UrlDestination urlDestination;

    public TrackEvent(TrackEventType type) {
        eventTypes.add(type);
    }

    /**
     * @return a copy of the event with all its properties, whose only type is the given one
     */
    public static TrackEvent duplicateEventWithAllProperties(TrackEvent event, TrackEventType type) {
        TrackEvent copy;
        try {
            copy = (TrackEvent) event.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
        copy.eventTypes = new ArrayList<TrackEventType>();
        copy.eventTypes.add(type);
        if (event.customVariables != null) {
            copy.customVariables = event.customVariables.clone();
        }
        return copy;
    }
}
