/*
 * Builds analytics events from track calls and passes each one to send, which checks the
 * usage-tracking setting on every call. Each event gets the current network and orientation.
 * Reading and overlay events also take their ids from the folio on screen, while purchase and
 * download events take their ids from arguments or a Folio. The builders are layered: createEvent
 * sets the context, createReadingEvent adds folio ids, createOverlayEvent adds the overlay and its
 * position, and createVideoEvent adds the playback time. The constructor creates both signals,
 * listens for changes to the tracking preference, and creates the two monitors.
 */
package bravimex.hub.analytics;

import bravimex.hub.MainApplication;
import bravimex.hub.R;
import bravimex.hub.configuration.SettingsService;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.foliomodel.parser.OverlayType;
import bravimex.hub.folioview.model.FolioViewModel;
import bravimex.hub.model.Article;
import bravimex.hub.model.Folio;
import bravimex.hub.signal.Signal;
import bravimex.hub.signal.SignalFactory;
import bravimex.hub.utils.DeviceUtils;
import bravimex.hub.utils.NetworkUtils;
import bravimex.hub.utils.PreferencesService;

import android.content.SharedPreferences;
import android.net.NetworkInfo;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The app's analytics entry point. Each track call builds a TrackEvent and, while usage tracking
 * is enabled, sends it on the track event signal to AnalyticsOverlayTrackingMonitor, which hands
 * it on to OmnitureTracker. Nothing is sent while usage tracking is off.
 */
@Singleton
public class TrackerService {
    private final PreferencesService _preferencesService;
    private final SettingsService _settingsService;
    private final NetworkUtils _networkUtils;
    private final DeviceUtils _deviceUtils;
    private final FolioViewModel _folioViewModel;

    private final SignalFactory.SignalImpl<Boolean> _trackerEnabledSignal;
    private final SignalFactory.SignalImpl<TrackEvent> _trackEventSignal;

    /**
     * Held here because SharedPreferences and signals keep their listeners weakly.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener _preferenceListener;
    private final AnalyticsOverlayTrackingMonitor _overlayTrackingMonitor;
    private final AnalyticsAppStartCloseMonitor _appStartCloseMonitor;

    @Inject
    public TrackerService(PreferencesService preferencesService, SettingsService settingsService,
                          NetworkUtils networkUtils, DeviceUtils deviceUtils,
                          FolioViewModel folioViewModel, SignalFactory signalFactory) {
        _preferencesService = preferencesService;
        _settingsService = settingsService;
        _networkUtils = networkUtils;
        _deviceUtils = deviceUtils;
        _folioViewModel = folioViewModel;
        _trackerEnabledSignal = signalFactory.createSignal();
        // Both signals must exist before the monitors are created below, because the overlay
        // monitor subscribes to _trackEventSignal in its constructor.
        _trackEventSignal = signalFactory.createSignal();

        _preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Changes to any other preference key are ignored. The value is re-read through
                // getTrackerEnabled, so a removed preference reports the settings default rather
                // than false.
                if (MainApplication.getResourceString(R.string.prefs_key_enable_usage_tracking).equals(key)) {
                    boolean enabled = getTrackerEnabled();
                    DpsLog.i(DpsLogCategory.ANALYTICS, "Usage tracking enabled: %b", enabled);
                    _trackerEnabledSignal.dispatch(enabled);
                }
            }
        };
        _preferencesService.registerOnChangedListener(_preferenceListener);

        // Receives every event that send dispatches; nothing reaches the recorder except through
        // this monitor.
        _overlayTrackingMonitor = new AnalyticsOverlayTrackingMonitor(_trackEventSignal);
        // This passes the service before its constructor returns. By then all fields are assigned,
        // and the monitor only stores the service and subscribes to lifecycle signals. It calls
        // trackAppStart and trackAppClose later, when activities resume or pause.
        _appStartCloseMonitor = new AnalyticsAppStartCloseMonitor(this);
    }

    /**
     * The reader's choice when made; before that, tracking is on unless the app asks for it first
     * (Analytics/ShowOptInDialog).
     */
    public boolean getTrackerEnabled() {
        Boolean enabled = _preferencesService.getBoolean(R.string.prefs_key_enable_usage_tracking);
        // A null value means the reader has not chosen yet.
        if (enabled != null) {
            return enabled;
        }
        Boolean showOptInDialog = _settingsService.getBoolean("Analytics/ShowOptInDialog");
        // Worked cases: with the setting missing or false, tracking is on. With it true, tracking
        // is off, and every send is dropped until the reader turns it on.
        return showOptInDialog == null || !showOptInDialog;
    }

    /**
     * Fires with the new value each time the usage-tracking preference changes.
     */
    public Signal<Boolean> getTrackerEnabledSignal() {
        return _trackerEnabledSignal;
    }

    // App and folio lifecycle (AnalyticsAppStartCloseMonitor, AnalyticsFolioController)

    public void trackAppStart() {
        // Carries only network and orientation, with no folio ids even while a folio is open.
        send(createEvent(TrackEventType.APP_START));
    }

    public void trackAppClose() {
        send(createEvent(TrackEventType.APP_CLOSE));
    }

    public void trackFolioClose() {
        // Takes the ids of the folio that is still current. With no current folio the event goes
        // out without folioId or issueId. The overlay monitor sends stops for running overlays
        // before passing the close on.
        send(createReadingEvent(TrackEventType.FOLIO_CLOSE));
    }

    public void trackHtmlPageView(int stackIndex, int screenIndex) {
        // stackIndex is -1 when no folio was current as the HTML page count was set up.
        // screenIndex is the page counted from 0.
        TrackEvent event = createReadingEvent(TrackEventType.PAGE_VIEW);
        event.stackIndex = stackIndex;
        event.screenIndex = screenIndex;
        send(event);
    }

    // Purchases and the HTML library's events

    public void trackFolioPurchase(TrackEventType type, PurchaseType purchaseType, String productId,
                                   String folioId, String issueId, String price,
                                   String priceAmountMicros, String currencyCode) {
        send(createPurchaseEvent(type, purchaseType, productId, folioId, issueId, price,
            priceAmountMicros, currencyCode));
    }

    public void trackFolioPurchaseExtra(TrackEventType type, PurchaseType purchaseType, String productId,
                                        String folioId, String issueId, String price,
                                        String priceAmountMicros, String currencyCode,
                                        String screenId, String stackId, String stackTitle,
                                        String cv1, String cv2, String cv3, String cv4, String cv5,
                                        String cv6, String cv7, String cv8, String cv9, String cv10) {
        TrackEvent event = createPurchaseEvent(type, purchaseType, productId, folioId, issueId, price,
            priceAmountMicros, currencyCode);
        event.screenId = screenId;
        event.stackId = stackId;
        event.stackTitle = stackTitle;
        // This is always a ten-element array, even when every value is null. Null entries are
        // dropped from the context data but keep their numbering.
        event.customVariables = new String[] { cv1, cv2, cv3, cv4, cv5, cv6, cv7, cv8, cv9, cv10 };
        send(event);
    }

    /**
     * The folio manifest id goes where trackFolioPurchaseExtra's callers put it, in issueId.
     */
    public void trackCustom(TrackEventType type, String productId, String folioManifestId,
                            String purchasePrice, String screenId, String stackId, String stackTitle,
                            String cv1, String cv2, String cv3, String cv4, String cv5,
                            String cv6, String cv7, String cv8, String cv9, String cv10) {
        // Built with createEvent, so no ids are taken from the current folio and no purchaseType
        // is set.
        TrackEvent event = createEvent(type);
        event.productId = productId;
        event.issueId = folioManifestId;
        event.price = purchasePrice;
        event.screenId = screenId;
        event.stackId = stackId;
        event.stackTitle = stackTitle;
        event.customVariables = new String[] { cv1, cv2, cv3, cv4, cv5, cv6, cv7, cv8, cv9, cv10 };
        send(event);
    }

    // Overlays

    public void trackFolioOverlayView(String overlayName, OverlayType overlayType, int stackIndex,
                                      int screenIndex) {
        // A view carries a position but no engagement type. Only starts and stops pass through the
        // overlay monitors.
        send(createOverlayEvent(TrackEventType.FOLIO_OVERLAY_VIEW, overlayName, overlayType,
            stackIndex, screenIndex));
    }

    public void trackFolioOverlayStarted(String overlayName, OverlayType overlayType, int stackIndex,
                                         int screenIndex, EngagementType engagementType,
                                         String triggeringOverlayName,
                                         OverlayType triggeringOverlayType) {
        TrackEvent event = createOverlayEvent(TrackEventType.FOLIO_OVERLAY_START, overlayName,
            overlayType, stackIndex, screenIndex);
        event.engagementType = engagementType;
        // The triggering fields may be null. The monitor looks up the triggering overlay's
        // engagement type only when triggeringOverlayName is not null.
        event.triggeringOverlayName = triggeringOverlayName;
        event.triggeringOverlayType = triggeringOverlayType;
        send(event);
    }

    /**
     * A user-initiated start on the article and page that the current folio shows.
     */
    public void trackFolioOverlayStartedAtCurrentPosition(String overlayName, OverlayType overlayType) {
        int stackIndex = -1;
        // Both indexes stay -1 when no folio is current. If the focus index falls outside the
        // article list, stackIndex keeps that value but screenIndex stays -1. For example, focus 5
        // with three articles gives stackIndex 5 and screenIndex -1.
        int screenIndex = -1;
        Folio folio = _folioViewModel.getCurrentFolio();
        if (folio != null) {
            stackIndex = folio.getScrollPosition().getFocusIndex();
            if (stackIndex >= 0 && stackIndex < folio.getArticles().size()) {
                Article article = folio.getArticles().get(stackIndex);
                // The article's own focus index is used here as is, with no right-binding
                // adjustment.
                screenIndex = article.getScrollPosition().getFocusIndex();
            }
        }
        trackFolioOverlayStarted(overlayName, overlayType, stackIndex, screenIndex,
            EngagementType.USER_INITIATED, null, null);
    }

    public void trackFolioOverlayStopped(String overlayName, OverlayType overlayType) {
        // The stop carries no position or engagement type. The overlay monitor sends the stop
        // built from its cached start, so those values come from the start, and a stop without a
        // start sends nothing.
        TrackEvent event = createReadingEvent(TrackEventType.FOLIO_OVERLAY_STOP);
        event.overlayName = overlayName;
        event.overlayType = overlayType;
        send(event);
    }

    public void trackFolioVideoOverlayStarted(String overlayName, int stackIndex, int screenIndex,
                                              int videoTime, int duration) {
        TrackEvent event = createVideoEvent(TrackEventType.VIDEO_STARTED, overlayName, stackIndex,
            screenIndex, videoTime);
        // Only the start sets a duration. The other video calls leave videoDuration null, and the
        // monitor copies that null onto the milestone it sends.
        event.videoDuration = duration;
        send(event);
    }

    public void trackFolioVideoOverlayStopped(String overlayName, int stackIndex, int screenIndex,
                                              int videoTime) {
        send(createVideoEvent(TrackEventType.VIDEO_STOPPED, overlayName, stackIndex, screenIndex, videoTime));
    }

    public void trackFolioVideoOverlayPaused(String overlayName, int stackIndex, int screenIndex,
                                             int videoTime) {
        send(createVideoEvent(TrackEventType.VIDEO_PAUSED, overlayName, stackIndex, screenIndex, videoTime));
    }

    public void trackFolioVideoOverlayResumed(String overlayName, int stackIndex, int screenIndex,
                                              int videoTime) {
        send(createVideoEvent(TrackEventType.VIDEO_RESUMED, overlayName, stackIndex, screenIndex, videoTime));
    }

    /**
     * @param location the id of the overlay holding the link, or null
     */
    public void trackURLClicks(String url, UrlDestination destination, String location,
                               OverlayType overlayType) {
        // Built with createEvent, so no folio ids are set. The link's location is reported under
        // overlayName.
        TrackEvent event = createEvent(TrackEventType.URL_CLICK);
        event.url = url;
        event.urlDestination = destination;
        event.overlayName = location;
        event.overlayType = overlayType;
        send(event);
    }

    // Downloads

    public void trackFolioDownloadStarted(String folioId, String issueId, PurchaseType purchaseType,
                                          String subscriberId, String subscriberType) {
        // Download ids come from the arguments, not from the folio on screen.
        send(createDownloadEvent(TrackEventType.FOLIO_DOWNLOAD_STARTED, folioId, issueId,
            purchaseType, subscriberId, subscriberType));
    }

    public void trackFolioDownloadCompleted(String folioId, String issueId, PurchaseType purchaseType,
                                            String subscriberId, String subscriberType) {
        send(createDownloadEvent(TrackEventType.FOLIO_DOWNLOAD_COMPLETED, folioId, issueId,
            purchaseType, subscriberId, subscriberType));
    }

    public void trackFolioDownloadResume(String folioId) {
        // Only folioId is set, so a resume reports no issue, purchase or subscriber data.
        TrackEvent event = createEvent(TrackEventType.FOLIO_DOWNLOAD_RESUMED);
        event.folioId = folioId;
        send(event);
    }

    public void trackFolioDownloadFailed(Folio folio, AnalyticsFolioDownloadErrorType errorType) {
        // The Folio overload fills ids, purchase type, subscriber and product from the folio
        // itself.
        TrackEvent event = createDownloadEvent(TrackEventType.FOLIO_DOWNLOAD_FAILED, folio);
        event.downloadErrorType = errorType;
        send(event);
    }

    public void trackFolioDownloadRecoverableError(Folio folio, AnalyticsFolioDownloadErrorType errorType) {
        TrackEvent event = createDownloadEvent(TrackEventType.FOLIO_DOWNLOAD_RECOVERABLE_ERROR, folio);
        event.downloadErrorType = errorType;
        send(event);
    }

    public void trackFolioDownloadCancelled(Folio folio) {
        send(createDownloadEvent(TrackEventType.FOLIO_DOWNLOAD_CANCELLED, folio));
    }

    public void trackFolioDownloadPause(Folio folio, AnalyticsFolioDownloadPathingState pathingState) {
        TrackEvent event = createDownloadEvent(TrackEventType.FOLIO_DOWNLOAD_PAUSED, folio);
        event.pathingState = pathingState;
        send(event);
    }

    // Building and sending

    private void send(TrackEvent event) {
        // The setting is checked on every event, so a preference change applies from the next
        // call. Events built while tracking is off are discarded after the network and orientation
        // have already been read.
        if (getTrackerEnabled()) {
            _trackEventSignal.dispatch(event);
        } else {
            DpsLog.v(DpsLogCategory.ANALYTICS, "Usage tracking is off, not sending %s", event.eventTypes);
        }
    }

    private TrackEvent createEvent(TrackEventType type) {
        TrackEvent event = new TrackEvent(type);
        NetworkInfo networkInfo = _networkUtils.getNetworkInfo();
        // No network info, or a disconnected one, is reported as "offline". Otherwise the
        // platform's type name is sent, such as "WIFI" or "MOBILE".
        event.network = (networkInfo != null && networkInfo.isConnected()) ? networkInfo.getTypeName() : "offline";
        event.orientation = _deviceUtils.getCurrentOrientation();
        return event;
    }

    /**
     * An event about the folio being read.
     */
    private TrackEvent createReadingEvent(TrackEventType type) {
        TrackEvent event = createEvent(type);
        // The folio is read when the event is built. If none is current, folioId and issueId stay
        // null and are left out of the context data.
        Folio folio = _folioViewModel.getCurrentFolio();
        if (folio != null) {
            event.folioId = folio.getId();
            event.issueId = folio.getIssueId();
        }
        return event;
    }

    private TrackEvent createOverlayEvent(TrackEventType type, String overlayName, OverlayType overlayType,
                                          int stackIndex, int screenIndex) {
        // Overlay events are reading events, so they also take their ids from the current folio.
        TrackEvent event = createReadingEvent(type);
        event.overlayName = overlayName;
        event.overlayType = overlayType;
        event.stackIndex = stackIndex;
        event.screenIndex = screenIndex;
        return event;
    }

    private TrackEvent createVideoEvent(TrackEventType type, String overlayName, int stackIndex,
                                        int screenIndex, int videoTime) {
        // The type is always VIDEO, which routes these events to the video monitor.
        TrackEvent event = createOverlayEvent(type, overlayName, OverlayType.VIDEO, stackIndex, screenIndex);
        event.videoTime = videoTime;
        return event;
    }

    private TrackEvent createPurchaseEvent(TrackEventType type, PurchaseType purchaseType, String productId,
                                           String folioId, String issueId, String price,
                                           String priceAmountMicros, String currencyCode) {
        TrackEvent event = createEvent(type);
        event.purchaseType = purchaseType;
        event.productId = productId;
        event.folioId = folioId;
        event.issueId = issueId;
        event.price = price;
        event.priceAmountMicros = priceAmountMicros;
        event.currencyCode = currencyCode;
        return event;
    }

    private TrackEvent createDownloadEvent(TrackEventType type, String folioId, String issueId,
                                           PurchaseType purchaseType, String subscriberId,
                                           String subscriberType) {
        TrackEvent event = createEvent(type);
        event.folioId = folioId;
        event.issueId = issueId;
        event.purchaseType = purchaseType;
        event.subscriberId = subscriberId;
        event.subscriberType = subscriberType;
        return event;
    }

    private TrackEvent createDownloadEvent(TrackEventType type, Folio folio) {
        // The purchase type comes from the folio's stored entitlement text. Null, empty or unknown
        // text gives null, and the key is omitted instead of defaulting to SINGLE.
        TrackEvent event = createDownloadEvent(type, folio.getId(), folio.getIssueId(),
            PurchaseType.getPurchaseType(folio.getDownloadEntitlementType()),
            folio.getSubscriberId(), folio.getSubscriberType());
        // Only this overload sets productId; the argument-based overload leaves it null.
        event.productId = folio.getProductId();
        return event;
    }
}
