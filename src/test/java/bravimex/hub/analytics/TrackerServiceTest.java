/*
 * Exercises the tracking path from TrackerService, called directly or through LibraryActivity, to
 * two places: AnalyticsRecorder, which keeps each event's name and data in order, and
 * LocalServer's "analytics" record, which fills asynchronously and so is polled. The recorder is a
 * singleton shared by every test, so it is cleared before each one.
 */
package bravimex.hub.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bravimex.hub.AppTestBase;
import bravimex.hub.LibraryActivity;
import bravimex.hub.R;
import bravimex.hub.foliomodel.parser.OverlayType;
import bravimex.hub.utils.PreferencesService;

import bravimex.stub.analytics.AnalyticsRecorder;
import bravimex.stub.server.LocalServer;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The app's events, through TrackerService and its monitors, to the analytics collector. */
public class TrackerServiceTest extends AppTestBase {

    /**
     * The same instance that the app's tracking writes to, which is why it must be cleared between
     * tests.
     */
    private final AnalyticsRecorder _recorder = AnalyticsRecorder.getInstance();

    @Before
    public void clearRecorder() {
        _recorder.clear();
    }

    private String recordedNames() {
        StringBuilder names = new StringBuilder();
        // Joins the action names with single spaces, e.g. "APP_START APP_CLOSE", so one
        // assertEquals checks both which events were recorded and their order.
        for (AnalyticsRecorder.Action action : _recorder.getRecordedActions()) {
            names.append(action.name).append(' ');
        }
        return names.toString().trim();
    }

    /** The app's start and close reach the recorder and the server's analytics record. */
    @Test
    public void appStartAndCloseAreTracked() throws Exception {
        useWifi();
        get(PreferencesService.class).setBoolean(R.string.prefs_key_enable_usage_tracking, true);

        // setup() takes the activity through create, start and resume, and that is when APP_START
        // is recorded.
        ActivityController<LibraryActivity> library = Robolectric.buildActivity(LibraryActivity.class).setup();
        assertEquals("APP_START", recordedNames());
        library.pause();
        // APP_CLOSE is not recorded at pause; it only appears once the main looper has run for the
        // monitor's CLOSE_DELAY_MS.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(AnalyticsAppStartCloseMonitor.CLOSE_DELAY_MS, TimeUnit.MILLISECONDS);
        assertEquals("APP_START APP_CLOSE", recordedNames());

        // Events reach the server on a background path, so wait up to five seconds for both; index
        // 1 being the close shows they arrive in send order.
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return LocalServer.recorded("analytics").size() == 2;
            }
        }, 5000));
        assertTrue(LocalServer.recorded("analytics").get(1).contains("\"action\":\"APP_CLOSE\""));
    }

    /** An overlay's stop goes out with its start's data, only after a start, and a folio close stops the rest. */
    @Test
    public void overlayStopsFollowTheirStarts() throws Exception {
        get(PreferencesService.class).setBoolean(R.string.prefs_key_enable_usage_tracking, true);
        TrackerService tracker = get(TrackerService.class);

        // Trace: the two starts give two FOLIO_OVERLAY_START and an AUDIO_STARTED for the audio
        // overlay; the first slides stop gives FOLIO_OVERLAY_STOP; the repeated stop and the
        // never-started stop give nothing; the folio close stops the still-open audio overlay
        // (FOLIO_OVERLAY_STOP, AUDIO_STOPPED) and then records FOLIO_CLOSE.
        tracker.trackFolioOverlayStarted("slides", OverlayType.SLIDESHOW, 1, 2, EngagementType.USER_INITIATED, null, null);
        tracker.trackFolioOverlayStarted("audio", OverlayType.AUDIO, 1, 2, EngagementType.AUTO_STARTED, null, null);
        tracker.trackFolioOverlayStopped("slides", OverlayType.SLIDESHOW);
        tracker.trackFolioOverlayStopped("slides", OverlayType.SLIDESHOW);
        tracker.trackFolioOverlayStopped("never-started", OverlayType.WEBVIEW);
        tracker.trackFolioClose();

        assertEquals("FOLIO_OVERLAY_START FOLIO_OVERLAY_START AUDIO_STARTED FOLIO_OVERLAY_STOP "
            + "FOLIO_OVERLAY_STOP AUDIO_STOPPED FOLIO_CLOSE", recordedNames());
        List<AnalyticsRecorder.Action> actions = _recorder.getRecordedActions();
        // Action 3 is the slides stop, carrying the indexes and engagement type of its start;
        // action 4 is the audio stop that the close produced.
        assertEquals("slides", actions.get(3).data.get("overlayName"));
        assertEquals("1", actions.get(3).data.get("stackIndex"));
        assertEquals("2", actions.get(3).data.get("screenIndex"));
        assertEquals("USER_INITIATED", actions.get(3).data.get("engagementType"));
        assertEquals("audio", actions.get(4).data.get("overlayName"));
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // All seven recorded actions must also reach the server.
                return LocalServer.recorded("analytics").size() == 7;
            }
        }, 5000));
    }

    /** Nothing is sent until the reader allows usage tracking, nor after they turn it off. */
    @Test
    public void nothingIsSentWhileUsageTrackingIsOff() throws Exception {
        TrackerService tracker = get(TrackerService.class);
        PreferencesService preferences = get(PreferencesService.class);

        // the settings ask for the reader's consent first, and there is no answer yet
        tracker.trackAppStart();
        preferences.setBoolean(R.string.prefs_key_enable_usage_tracking, true);
        tracker.trackURLClicks("http://example.com/", UrlDestination.IN_WEB_VIEWER, "web1", OverlayType.WEBVIEW);
        preferences.setBoolean(R.string.prefs_key_enable_usage_tracking, false);
        tracker.trackAppClose();

        assertEquals("URL_CLICK", recordedNames());
        // Gives any wrongly sent event time to reach the server before the count is checked.
        settle(500);
        assertEquals(1, LocalServer.recorded("analytics").size());
        assertTrue(LocalServer.recorded("analytics").get(0).contains("\"action\":\"URL_CLICK\""));
    }
}
