/*
 * Drives LibraryActivity through Robolectric against the stub LocalServer and checks what the
 * reader sees: covers, previews, the metered-network and usage-tracking prompts, the menu items
 * and the banner's bridge. The helpers walk the decor view for visible CoverViews, read their
 * labels, find showing dialogs by title and press their buttons. waitFor, settle, get, useWifi and
 * restartApp are inherited from AppTestBase. Each test calls start first, which sets the
 * _controller field that covers() reads.
 */
package bravimex.hub.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import bravimex.hub.AppTestBase;
import bravimex.hub.LibraryActivity;
import bravimex.hub.NativeLibraryFragment;
import bravimex.hub.R;
import bravimex.hub.jsapi.JsApiMediator;
import bravimex.hub.library.model.LibraryModel;
import bravimex.hub.library.settings.SettingsActivity;
import bravimex.hub.utils.PreferencesService;
import bravimex.stub.server.LocalServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The native library screen as the reader uses it, from the app's start. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryScreenTest extends AppTestBase {

    /**
     * Set by start(); covers() goes through it, so calling covers() before start() throws a
     * NullPointerException.
     */
    private ActivityController<LibraryActivity> _controller;

    private LibraryActivity start() {
        // setup() runs the activity through create, start, postCreate, resume and visible before
        // returning.
        _controller = Robolectric.buildActivity(LibraryActivity.class).setup();
        return _controller.get();
    }

    /** The covers on screen, in grid order. */
    private List<CoverView> covers() {
        List<CoverView> covers = new ArrayList<CoverView>();
        // Searching from the decor view finds covers anywhere in the window, whatever containers
        // hold them.
        collect(_controller.get().getWindow().getDecorView(), CoverView.class, covers);
        return covers;
    }

    /**
     * Depth-first in child order. A visible match is added and its children are skipped. A view
     * that matches but is not visible falls through to the group branch, so visible matches inside
     * a hidden group are still collected.
     */
    private static <T> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) {
            found.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    private static String text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        // A hidden label reads as the empty string, so callers compare it like any other text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** The cover whose action label reads so. */
    private CoverView cover(String state) {
        // Returns the first match in child order. When none matches it returns null, and the
        // chained performClick calls below then throw.
        for (CoverView cover : covers()) {
            if (text(cover, R.id.cover_state).equals(state)) {
                return cover;
            }
        }
        return null;
    }

    private boolean showsCovers(final int count) throws Exception {
        // Polls for up to 10000 ms until the count is exactly the expected one, so too many covers
        // also end in a timeout.
        return waitFor(() -> covers().size() == count, 10000);
    }

    private static Dialog dialog(CharSequence title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs also lists dialogs that were dismissed, so isShowing filters those
            // out before the title is compared.
            if (dialog.isShowing() && title.equals(Shadows.shadowOf(dialog).getTitle())) {
                return dialog;
            }
        }
        return null;
    }

    /** Presses a dialog button and lets its click message run. */
    private static void press(Dialog dialog, int button) throws Exception {
        ((AlertDialog) dialog).getButton(button).performClick();
        settle(0);
    }

    private static Boolean pref(int key) {
        // The value is a Boolean and not a primitive, so a key never stored comes back as null, as
        // the usage-tracking test expects.
        return get(PreferencesService.class).getBoolean(key);
    }

    /**
     * The app starts on the native library, which shows each folio's title with its price
     * or action; the next refresh sends the list's date back and the server answers 304.
     */
    @Test
    public void startShowsTheServersFoliosAsCovers() throws Exception {
        useWifi();
        LibraryActivity activity = start();
        // instanceof is false for a null result, so this also fails when no fragment carries the
        // tag.
        assertTrue(activity.getFragmentManager().findFragmentByTag("libraryFragmentTag") instanceof NativeLibraryFragment);

        assertTrue(showsCovers(2));
        // The two covers share a title and differ only in their state label: one offers Download,
        // the other shows its price.
        assertEquals("Bravimex Sample", text(cover("Download"), R.id.cover_title));
        assertEquals("Bravimex Sample", text(cover("$0.99"), R.id.cover_title));

        // The pause and resume lead to a second folioList request. The wait needs both responses
        // recorded and the library's operation finished before the statuses are compared.
        _controller.pause().resume();
        assertTrue(waitFor(() -> LocalServer.recorded("folioList").size() == 2
            && get(LibraryModel.class).getCurrentStateChangingOperation() == null, 10000));
        // The statuses come in request order: the full list first, then 304 for the refresh that
        // sent the list's date back.
        assertEquals(Arrays.asList("200", "304"), LocalServer.recorded("folioList"));
        assertTrue(showsCovers(2));
    }

    /** Each cover shows the server's preview, and after a restart the disk cache supplies it. */
    @Test
    public void coversShowPreviewsFromServerThenFromDisk() throws Exception {
        useWifi();
        start();
        assertTrue(showsCovers(2));
        assertTrue(waitFor(() -> previewsShown() == 2, 10000));

        // The activity is destroyed and the server stopped before restartApp, so the second round
        // cannot fetch previews over the network.
        _controller.pause().stop().destroy();
        LocalServer.stop();
        restartApp();
        start();
        assertTrue(showsCovers(2));
        assertTrue(waitFor(() -> previewsShown() == 2, 10000));
    }

    /**
     * A cover counts once its preview is a BitmapDrawable in a view laid out wider than 0 and the
     * bitmap is exactly the view's width. For example, a 200-pixel view holding a 200-pixel bitmap
     * counts, while a drawable shown before layout, at width 0, never does.
     */
    private int previewsShown() {
        int shown = 0;
        for (CoverView cover : covers()) {
            ImageView preview = (ImageView) cover.findViewById(R.id.cover_preview);
            if (preview.getDrawable() instanceof BitmapDrawable && preview.getWidth() > 0
                && ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth() == preview.getWidth()) {
                shown++;
            }
        }
        return shown;
    }

    /** On a metered network an empty library asks first; Cancel fetches nothing, Always fetches and remembers. */
    @Test
    public void meteredNetworkAsksBeforeTheFirstRefresh() throws Exception {
        LibraryActivity activity = start();
        CharSequence title = activity.getString(R.string.metered_connection_title);
        // No useWifi here: the test relies on the network not being Wi-Fi, so the empty library
        // asks before its first refresh.
        assertTrue(waitFor(() -> dialog(title) != null, 5000));
        press(dialog(title), AlertDialog.BUTTON_NEGATIVE);
        // settle(300) gives any request time to reach the server, so the empty record means Cancel
        // fetched nothing.
        settle(300);
        assertTrue(LocalServer.recorded("folioList").isEmpty());

        _controller.pause().resume();
        assertTrue(waitFor(() -> dialog(title) != null, 5000));
        // After Cancel the prompt shows again on the next resume. The neutral button is Always,
        // which both fetches and stores the preference checked below.
        press(dialog(title), AlertDialog.BUTTON_NEUTRAL);
        assertTrue(showsCovers(2));
        assertEquals(Boolean.TRUE, pref(R.string.prefs_key_use_metered_data));
    }

    /** On a metered network the prompt that a rotation took away comes back, and Once fetches. */
    @Test
    public void meteredPromptComesBackAfterRotation() throws Exception {
        LibraryActivity activity = start();
        CharSequence title = activity.getString(R.string.metered_connection_title);
        assertTrue(waitFor(() -> dialog(title) != null, 5000));
        Dialog before = dialog(title);
        // recreate destroys the activity together with its dialog. The wait needs a showing dialog
        // that is a different instance from the one before.
        _controller.recreate();
        assertTrue(waitFor(() -> dialog(title) != null && dialog(title) != before, 5000));
        // The positive button is Once; only the arrival of the covers is checked, not any stored
        // preference.
        press(dialog(title), AlertDialog.BUTTON_POSITIVE);
        assertTrue(showsCovers(2));
    }

    /** A download tap on a metered network asks first; Cancel starts nothing, Always allow downloads and remembers. */
    @Test
    public void downloadOnMeteredNetworkAsksFirst() throws Exception {
        useWifi();
        useStorage();
        LibraryActivity activity = start();
        assertTrue(showsCovers(2));
        // Switching to mobile after the covers have loaded means only the download tap meets the
        // metered network.
        useMobile();
        // This prompt's title is a different string from the refresh prompt's
        // metered_connection_title.
        CharSequence title = activity.getString(R.string.metered_connection);

        cover("Download").performClick();
        // There is no wait here: the prompt must already be showing when performClick returns.
        assertNotNull(dialog(title));
        press(dialog(title), AlertDialog.BUTTON_NEGATIVE);
        assertNotNull(cover("Download"));
        // A null operation on the folio shows that Cancel started no download, which the unchanged
        // label alone would not prove.
        assertNull(get(LibraryModel.class).getFolios().get("sample-free").getCurrentStateChangingOperation());

        cover("Download").performClick();
        // The second tap must show the prompt again, or dialog(title) would be null and the press
        // would throw.
        press(dialog(title), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Boolean.TRUE, pref(R.string.cellular_download_allowed_key));
        assertTrue(waitFor(() -> cover("View") != null, 10000));
    }

    /** The about box names the app and its version; the privacy policy opens in the browser. */
    @Test
    public void aboutAndPrivacyPolicyFromTheMenu() throws Exception {
        useWifi();
        LibraryActivity activity = start();
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_about);
        CharSequence about = Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
        // The message is the app name, a blank line, the version name, then the version code in
        // parentheses.
        assertEquals("Hub Reader\n\n32.5.6\n(3256)", about.toString());

        // The privacy-policy intent is given a resolving activity, because Robolectric's package
        // manager resolves none unless told. The item is checked to exist in the options menu
        // before it is clicked.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:8089/privacy.html"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        Shadows.shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, browser);
        assertNotNull(Shadows.shadowOf(activity).getOptionsMenu().findItem(R.id.menu_privacy_policy));
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_privacy_policy);
        // getNextStartedActivity takes the intent the click started. Only its action and URI are
        // compared, not the component.
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(view.getData(), started.getData());
    }

    /** The settings item opens the settings screen. */
    @Test
    public void settingsItemOpensTheSettingsScreen() throws Exception {
        useWifi();
        LibraryActivity activity = start();
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_library_settings);
        assertEquals(SettingsActivity.class.getName(),
            Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** The usage-tracking prompt shows until answered, and stores the answer. */
    @Test
    public void usageTrackingPromptStoresTheAnswer() throws Exception {
        useWifi();
        LibraryActivity activity = start();
        CharSequence title = activity.getString(R.string.usage_tracking_prompt_title);
        // With no stored answer the prompt is already showing right after start, with no wait.
        assertNotNull(dialog(title));
        // null rather than FALSE: nothing is stored until the prompt is answered.
        assertNull(pref(R.string.prefs_key_enable_usage_tracking));

        press(dialog(title), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Boolean.TRUE, pref(R.string.prefs_key_enable_usage_tracking));
        // After the answer, a pause and resume must not bring the prompt back; dialog() skips the
        // dismissed one.
        _controller.pause().resume();
        assertNull(dialog(title));
    }

    /** The banner above the covers loads its page, and its sign-in button opens the sign-in dialog. */
    @Test
    public void entitlementBannerOpensSignIn() throws Exception {
        useWifi();
        LibraryActivity activity = start();
        List<EntitlementBannerView> banners = new ArrayList<EntitlementBannerView>();
        collect(activity.getWindow().getDecorView(), EntitlementBannerView.class, banners);
        assertEquals(1, banners.size());
        // The banner is a web view whose shadow reports the page it loaded last, here the bundled
        // asset page.
        assertEquals("file:///android_asset/banner/index.html", Shadows.shadowOf(banners.get(0)).getLastLoadedUrl());

        // The mediator is read from the JavaScript interfaces the banner registered under this
        // name. The test then plays the page's side by calling out directly.
        JsApiMediator bridge = (JsApiMediator) Shadows.shadowOf(banners.get(0)).getJavascriptInterface("_adobedps_native_bridge");
        // The three messages follow the page's order: the bridge initializes, the library API
        // reports ready, then an action calls displaySignIn on authenticationService.
        bridge.out("{\"event\":{\"type\":\"BridgeInitialized\",\"bridgeLocation\":\"adobeDpsBanner\"}}");
        bridge.out("{\"event\":{\"type\":\"LibraryAPIReady\",\"version\":\"1.0\",\"id\":\"banner\"}}");
        bridge.out("{\"event\":{\"type\":\"LibraryAPIActions\",\"actions\":[{\"action\":\"call\","
            + "\"path\":\"authenticationService\",\"data\":{\"method\":\"displaySignIn\"}}]}}");
        // The sign-in appears as a fragment tagged authDialog after the action is handled, hence
        // the wait.
        assertTrue(waitFor(() -> activity.getFragmentManager().findFragmentByTag("authDialog") != null, 5000));
    }
}
