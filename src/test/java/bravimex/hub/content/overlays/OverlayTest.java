/*
 * Drives the overlays of the side-loaded sample folio through ReaderTestBase. Each test opens the
 * reader, finds an overlay view by its data id and taps or swipes it with dispatched touch events.
 * It then checks the outcome: the folio's scroll positions, the next activity or service started,
 * the colour drawn, or the media view's state. Overlay actions end on another thread, so outcomes
 * are polled with await or runUntil rather than read at once. Media tests register file info or a
 * failure with the shadow media player before the reader opens, and give the video view its
 * surface by hand.
 */
package bravimex.hub.content.overlays;

import static bravimex.hub.content.PageContentTest.assertShows;
import static bravimex.hub.content.PageContentTest.colourAtCentre;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import bravimex.hub.InAppBrowserActivity;
import bravimex.hub.LibraryActivity;
import bravimex.hub.R;
import bravimex.hub.content.MediaPlaybackManager;
import bravimex.hub.content.delegates.IPlayable;
import bravimex.hub.folioview.FolioActivity;
import bravimex.hub.folioview.ReaderTestBase;
import bravimex.hub.folioview.controller.NavigationController;
import bravimex.hub.folioview.view.ScrollView2D;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The overlays of the sample folio (links on the first article's page, the rest on the third article's). */
public class OverlayTest extends ReaderTestBase {

    /**
     * The two colours compared with what overlays draw; a multi-state overlay starts on ONE and
     * shows TWO once its state is changed.
     */
    private static final int ONE = 0xFFD04040;
    private static final int TWO = 0xFF4040D0;

    /** The view of the overlay with the id. */
    private static View overlay(FolioActivity activity, String id) {
        // Walks the whole content tree depth first and returns the view of the first overlay whose
        // data id equals the given one. The id is the receiver of equals, so it must not be null.
        for (IOverlayView view : views(activity.findViewById(android.R.id.content), IOverlayView.class)) {
            if (id.equals(view.getData().id)) {
                return view.getView();
            }
        }
        // A missing overlay fails the test here with its id in the message, instead of a null
        // breaking a later call.
        throw new AssertionError("No overlay " + id);
    }

    /**
     * Opens the folio and moves to the article at index 2, the third. The one-second run lets the
     * navigation end and that article's overlays lay out before callers look them up.
     */
    private FolioActivity openOverlayArticle() {
        FolioActivity activity = openFolio();
        get(NavigationController.class).setFolioPosition(folio().getArticles().get(2));
        run(1000);
        return activity;
    }

    /** Overlay actions run on the action scheduler's thread: waits for their outcome. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Fails the test unless waitFor reports that the condition held within 5000 ms.
        assertTrue(waitFor(condition, 5000));
    }

    private static Intent nextStarted(FolioActivity activity) throws Exception {
        // Waits until an activity start is queued on the shadow, then takes it. peek leaves it
        // queued for the polling, while getNext removes it, so a later call sees the next start.
        await(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void navtoLinksOpenAnArticleOrOneOfItsPages() throws Exception {
        FolioActivity activity = openFolio();
        // toOverlays leads to the article at index 2.
        tap(activity, overlay(activity, "toOverlays"));
        await(() -> folio().getScrollPosition().getFocusIndex() == 2);

        get(NavigationController.class).goToLastSavedPosition();
        // Half a second of looper time lets the return to the saved position finish before the
        // second link is tapped.
        run(500);
        tap(activity, overlay(activity, "toPdfPage2"));
        // toPdfPage2 opens article 1 and, as the next assert checks, its page at index 1.
        await(() -> folio().getScrollPosition().getFocusIndex() == 1);
        assertEquals(1, folio().getArticles().get(1).getScrollPosition().getFocusIndex());
    }

    /** A link to an article that is not in the folio stays put; one to a page past the end opens the last page. */
    @Test
    public void navtoLinksOutOfRange() throws Exception {
        FolioActivity activity = openFolio();
        tap(activity, overlay(activity, "toMissing"));
        // The only sign that the link to a missing article was handled is its log line. The test
        // waits for it, then checks that neither the folio nor the first article moved.
        await(() -> logged("navto: no article missing"));
        assertEquals(0, folio().getScrollPosition().getFocusIndex());
        assertEquals(0, folio().getArticles().get(0).getScrollPosition().getFocusIndex());

        get(NavigationController.class).handleNavToUri(Uri.parse("navto://pdf#9"));
        // Page 9 lies past the end of the pdf article, so navigation lands on article 1 at page
        // index 1, as the asserts check.
        run(500);
        assertEquals(1, folio().getScrollPosition().getFocusIndex());
        assertEquals(1, folio().getArticles().get(1).getScrollPosition().getFocusIndex());
    }

    @Test
    public void gotoLibraryLeavesTheReader() throws Exception {
        FolioActivity activity = openFolio();
        tap(activity, overlay(activity, "toLibrary"));
        // The intent started names LibraryActivity, and the reader finishes itself as it leaves.
        assertEquals(LibraryActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webLinksOpenInTheInAppBrowserOrAnotherApp() throws Exception {
        // Registers another app's activity with an http VIEW filter in the shadow package manager,
        // so an external link has an app to resolve to.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        ShadowPackageManager packageManager = Shadows.shadowOf(app().getPackageManager());
        packageManager.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("http");
        packageManager.addIntentFilterForActivity(browser, filter);

        FolioActivity activity = openFolio();
        // inApp starts InAppBrowserActivity with the link in its url extra.
        tap(activity, overlay(activity, "inApp"));
        Intent inApp = nextStarted(activity);
        assertEquals(InAppBrowserActivity.class.getName(), inApp.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8089/", inApp.getStringExtra("url"));

        // external hands the link to a plain VIEW intent rather than to the in-app browser.
        tap(activity, overlay(activity, "external"));
        Intent external = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals(Uri.parse("http://127.0.0.1:8089/ext"), external.getData());
    }

    /** A container's child stands where the page puts it: here, on the container's own origin. */
    @Test
    public void buttonChangesTheStateOfAMultiStateOverlay() throws Exception {
        FolioActivity activity = openOverlayArticle();
        View states = overlay(activity, "states");
        assertShows(ONE, states);
        // Compares screen positions: the first state's image sits on the container's origin, so
        // both arrays must match exactly.
        int[] container = new int[2];
        int[] child = new int[2];
        states.getLocationOnScreen(container);
        overlay(activity, "imgA").getLocationOnScreen(child);
        assertArrayEquals(container, child);

        // The button overlay toB switches the container's state, so it now draws TWO.
        tap(activity, overlay(activity, "toB"));
        assertShows(TWO, states);
    }

    @Test
    public void actionOnAnOverlayIdThatIsNotThereDoesNothing() throws Exception {
        FolioActivity activity = openOverlayArticle();
        View states = overlay(activity, "states");
        assertShows(ONE, states);

        // toNowhere targets an id the page lacks. After settling, the state is unchanged, and toB
        // still works afterwards, so the failed action left the overlay usable.
        tap(activity, overlay(activity, "toNowhere"));
        settle(300);
        assertShows(ONE, states);
        tap(activity, overlay(activity, "toB"));
        assertShows(TWO, states);
    }

    @Test
    public void imageOverlayRenders() throws Exception {
        FolioActivity activity = openOverlayArticle();
        assertShows(ONE, overlay(activity, "img"));
    }

    /**
     * The slideshow starts when its article comes into view: one pass to the last image, then
     * back to the first; a tap then shows the next image.
     */
    @Test
    public void slideshowPlaysOnEnteringViewAndATapShowsTheNextImage() throws Exception {
        FolioActivity activity = openFolio();
        MultiStateOverlayView show = (MultiStateOverlayView) overlay(activity, "show");
        List<Object> states = new ArrayList<Object>();
        // Records each state value the overlay signals, in order, so the whole sequence can be
        // compared as one string.
        show.getPropertyChangeSignal().add(change -> states.add(change.value));

        get(NavigationController.class).setFolioPosition(folio().getArticles().get(2));
        // Entering the article starts the show. After two changes the extra 500 ms would let any
        // further change show up in the list.
        assertTrue(runUntil(() -> states.size() >= 2));
        run(500);
        assertEquals("[two, one]", states.toString());

        // The tap gives a third change, to two, and the overlay draws TWO.
        tap(activity, show);
        assertTrue(runUntil(() -> states.size() == 3));
        assertEquals("two", states.get(2));
        assertShows(TWO, show);
    }

    /** The image sequence plays its frames once when it comes into view, then shows the first again. */
    @Test
    public void imageSequencePlaysItsFramesOnEnteringView() throws Exception {
        FolioActivity activity = openFolio();
        View sequence = overlay(activity, "seq");
        get(NavigationController.class).setFolioPosition(folio().getArticles().get(2));
        // First waits for TWO, a later frame, then for ONE again, the first frame shown once the
        // single pass ends.
        assertTrue(runUntil(() -> colourAtCentre(sequence) == TWO));
        assertTrue(runUntil(() -> colourAtCentre(sequence) == ONE));
    }

    @Test
    public void imagePanAndScrollableFrameMoveUnderTheFinger() throws Exception {
        FolioActivity activity = openOverlayArticle();
        // The image pan and the scrollable frame show as scroll views on the page, in that order.
        ViewGroup page = views(activity.findViewById(android.R.id.content).findViewById(2), ScrollView2D.class).get(0).getContentView();
        // Keeps only the page content's direct children that are scroll views, in child order, so
        // index 0 is the pan and index 1 the frame.
        List<ScrollView2D> scrollViews = new ArrayList<ScrollView2D>();
        for (int i = 0; i < page.getChildCount(); i++) {
            if (page.getChildAt(i) instanceof ScrollView2D) {
                scrollViews.add((ScrollView2D) page.getChildAt(i));
            }
        }
        ScrollView2D pan = scrollViews.get(0);
        // The pan shows its image once tapped, then moves with the finger.
        tap(activity, pan);
        // The pan's image is hidden until the first tap makes its content visible.
        assertEquals(View.VISIBLE, pan.getContentView().getVisibility());
        // The finger moves left by 30, which scrolls the image right, so scrollX must grow.
        swipeOver(activity, pan, -30, 0);
        assertTrue(pan.getScrollX() > 0);

        ScrollView2D frame = scrollViews.get(1);
        // An upward swipe scrolls the frame down. The folio stays on article index 2, so the frame
        // took the gesture.
        swipeOver(activity, frame, 0, -30);
        assertTrue(frame.getScrollY() > 0);
        assertEquals(2, folio().getScrollPosition().getFocusIndex());
    }

    /** A tapped audio overlay that plays on in the background shows its controls in the background service's notification. */
    @Test
    public void audioPlaysWithTheBackgroundServiceNotification() throws Exception {
        Uri sound = Uri.fromFile(new File(_folioDir, "overlays/sound.mp3"));
        // Gives the shadow media player a 10000 ms length for the sound file, so the shadow can
        // prepare that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), sound), new ShadowMediaPlayer.MediaInfo(10000, 0));
        FolioActivity activity = openOverlayArticle();

        tap(activity, overlay(activity, "audio"));
        AudioPlayable playable = get(MediaPlaybackManager.class).getBackgroundAudioPlayable();
        assertEquals(IPlayable.PlayState.PLAYING, playable.getPlayDelegate().getPlayState());
        // Progress above zero shows the looper's clock is really advancing the player.
        assertTrue(runUntil(() -> playable.getProgress() > 0));

        // Background play queued a start of BackgroundAudioService. The test builds the service
        // from that same intent and runs its start command itself, since the shadow application
        // only records the start.
        Intent command = Shadows.shadowOf(app()).getNextStartedService();
        assertEquals(BackgroundAudioService.class.getName(), command.getComponent().getClassName());
        BackgroundAudioService service = Robolectric.buildService(BackgroundAudioService.class, command).create().startCommand(0, 1).get();
        // The service must have gone to the foreground with a notification built on the audio
        // layout.
        Notification notification = Shadows.shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(R.layout.notification_audio, notification.contentView.getLayoutId());
    }

    /** A tapped video plays in its place; full screen takes it on, and hands its position back. */
    @Test
    public void videoPlaysInlineAndInFullScreenKeepingItsPosition() throws Exception {
        Uri movie = Uri.fromFile(new File(_folioDir, "overlays/movie.mp4"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), movie), new ShadowMediaPlayer.MediaInfo(10000, 0));
        FolioActivity activity = openOverlayArticle();
        VideoOverlayView video = (VideoOverlayView) overlay(activity, "video");
        CustomVideoView inline = views(video, CustomVideoView.class).get(0);

        tap(activity, video);
        // The view gets its surface only from this call here, so the call comes after the tap to
        // let playback begin.
        surfaceAvailable(inline);
        assertTrue(runUntil(() -> inline.getState() == CustomVideoView.State.PLAYING));
        run(1000);
        assertTrue(inline.getProgress() > 0);

        // Goes to full screen through the controls' full screen button, chosen by position in
        // fullscreenButton.
        fullscreenButton(views(video, CustomVideoControls.class).get(0)).performClick();
        Intent intent = nextStarted(activity);
        assertEquals(FullscreenVideoActivity.class.getName(), intent.getComponent().getClassName());
        // The started intent is only recorded, so the full screen activity is built from it. Its
        // own video view also needs a surface before it can play.
        ActivityController<FullscreenVideoActivity> fullscreen = Robolectric.buildActivity(FullscreenVideoActivity.class, intent).setup();
        CustomVideoView fullscreenVideo = (CustomVideoView) fullscreen.get().findViewById(R.id.fullscreen_video_view);
        surfaceAvailable(fullscreenVideo);
        assertTrue(runUntil(() -> fullscreenVideo.getState() == CustomVideoView.State.PLAYING));
        // Full screen picks up at least where the inline view had got to.
        assertTrue(fullscreenVideo.getProgress() >= inline.getProgress());
        run(2000);

        // Its full screen button leaves full screen, and the video goes on in the article from there.
        int position = fullscreenVideo.getProgress();
        // Leaving full screen and destroying its activity hands playback back to the article. The
        // inline view gets a fresh surface and must resume at or after the full screen position.
        fullscreenButton((CustomVideoControls) fullscreen.get().findViewById(R.id.fullscreen_video_controls)).performClick();
        fullscreen.pause().stop().destroy();
        run(100);
        surfaceAvailable(inline);
        assertTrue(runUntil(() -> inline.getState() == CustomVideoView.State.PLAYING));
        assertTrue(inline.getProgress() >= position);
    }

    /** A video whose file can't be read leaves preparing and its overlay is told of the error. */
    @Test
    public void unreadableVideoReportsItsError() throws Exception {
        Uri movie = Uri.fromFile(new File(_folioDir, "overlays/movie.mp4"));
        // addException makes preparing this source throw an IOException, so the inline view must
        // end up UNPREPARED.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app(), movie), new IOException("unreadable"));
        FolioActivity activity = openOverlayArticle();
        VideoOverlayView video = (VideoOverlayView) overlay(activity, "video");
        CustomVideoView inline = views(video, CustomVideoView.class).get(0);

        tap(activity, video);
        surfaceAvailable(inline);
        assertTrue(runUntil(() -> inline.getState() == CustomVideoView.State.UNPREPARED));
    }

    private static Button fullscreenButton(CustomVideoControls controls) {
        // Relies on the order of the controls' buttons found depth first: the one at index 1 is
        // taken as the full screen button.
        return views(controls, Button.class).get(1);
    }

    /** The screen gives the video its surface once the view is shown. */
    private static void surfaceAvailable(CustomVideoView video) {
        // Calls the listener method directly with a new SurfaceTexture, not in single-buffer mode,
        // and the view's current size.
        video.onSurfaceTextureAvailable(new SurfaceTexture(false), video.getWidth(), video.getHeight());
    }

    @Test
    public void webOverlayLoadsItsPage() throws Exception {
        FolioActivity activity = openOverlayArticle();
        WebView web = (WebView) overlay(activity, "web");
        // Loading happens later, so the test polls the last URL the shadow WebView was asked to
        // load until it is the overlay's page.
        assertTrue(runUntil(() -> "http://127.0.0.1:8089/web".equals(Shadows.shadowOf(web).getLastLoadedUrl())));
    }
}
