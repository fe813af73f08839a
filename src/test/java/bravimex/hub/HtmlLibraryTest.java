/*
 * Drives the HTML library through its JavaScript bridge without a real page. Setup builds
 * LibraryActivity, swaps in HtmlLibraryFragment, looks up the bridge object registered on the
 * fragment's web view, and sends the two handshake messages. Each test then plays the page through
 * send and action, and reads the app's replies through the ShadowRecordingWebView helpers messages
 * and lastUpdate. The activity, view and bridge are shared per test and set only in setup, which
 * must run the handshake before any action. The polling helper waitFor comes from AppTestBase and
 * idles the main looper between checks.
 */
package bravimex.hub;

import static bravimex.hub.jsapi.ShadowRecordingWebView.lastUpdate;
import static bravimex.hub.jsapi.ShadowRecordingWebView.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import bravimex.hub.jsapi.JsApiMediator;
import bravimex.hub.jsapi.ShadowRecordingWebView;
import bravimex.hub.library.HtmlLibraryView;
import bravimex.hub.library.settings.SettingsActivity;
import bravimex.hub.utils.PreferencesService;

import bravimex.stub.analytics.AnalyticsRecorder;
import bravimex.stub.server.LocalServer;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * The HTML library. LibraryActivity shows HtmlLibraryFragment when the app ships
 * assets/library/index.html; this app ships none, so each test puts the fragment in place as
 * LibraryActivity would, and then plays the page: it sends the page's JSON messages into the bridge
 * that HtmlLibraryView registers and reads what comes back through the web view.
 */
@Config(shadows = ShadowRecordingWebView.class)
public class HtmlLibraryTest extends AppTestBase {

    /**
     * Tests read started intents, the opt-in prompt and dialog fragments from this activity.
     */
    private LibraryActivity _activity;
    /**
     * The fragment's view, which is also the web view whose recorded loads and script messages the
     * tests inspect.
     */
    private HtmlLibraryView _page;
    /**
     * The object registered under "_adobedps_native_bridge"; calling out on it is how a test
     * speaks as the page.
     */
    private JsApiMediator _bridge;

    /**
     * Network and storage are set before the activity exists, so the deviceService state sent at
     * LibraryAPIReady already reports Wi-Fi and online.
     */
    @Before
    public void openHtmlLibrary() throws Exception {
        useWifi();
        useStorage();

        // Only create runs here, so the fragment can be put in place before the activity goes on
        // to start and resume.
        ActivityController<LibraryActivity> controller = Robolectric.buildActivity(LibraryActivity.class).create();
        _activity = controller.get();
        // The tag given here is the one used to find the fragment again once the controller has
        // run the rest of the lifecycle.
        _activity.getFragmentManager().beginTransaction().replace(2131099663, new HtmlLibraryFragment(), "libraryFragmentTag").commit();
        controller.start().postCreate(null).resume().visible();

        _page = (HtmlLibraryView) _activity.getFragmentManager().findFragmentByTag("libraryFragmentTag").getView();
        // The first URL the view loaded must be the asset page, so the view has set itself up as
        // LibraryActivity would leave it.
        assertEquals("file:///android_asset/library/index.html", ShadowRecordingWebView.loadedUrls(_page).get(0));
        // Shadows.shadowOf exposes what the view registered with addJavascriptInterface; the cast
        // fails if the bridge is of another type.
        _bridge = (JsApiMediator) Shadows.shadowOf((WebView) _page).getJavascriptInterface("_adobedps_native_bridge");
        // The handshake order matters: BridgeInitialized first, then LibraryAPIReady, which makes
        // every service send its _initialize message.
        send("{'event':{'type':'BridgeInitialized','bridgeLocation':'window.adobeDPS'}}");
        send("{'event':{'type':'LibraryAPIReady','version':'2.0','id':'library'}}");
    }

    /** A message from the page; single quotes stand for double ones. */
    private void send(String json) {
        // Every single quote becomes a double quote, so a test's JSON cannot carry an apostrophe
        // inside a value; "{'a':'b'}" is sent as {"a":"b"}.
        _bridge.out(json.replace('\'', '"'));
        // Idling the main looper runs whatever the bridge posted, so checks that read state right
        // after a send, such as the next started activity, see its effect.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Wraps one action in a LibraryAPIActions event; data is spliced in unquoted, so it must be a
     * JSON object literal in single quotes.
     */
    private void action(String action, String path, String data) {
        send("{'event':{'type':'LibraryAPIActions','actions':[{'action':'" + action + "','path':'" + path + "','data':" + data + "}]}}");
    }

    /** Waits for a message to the page on the path whose update has key = value, and returns that update. */
    private JSONObject waitForUpdate(final String path, final String key, final Object value) throws Exception {
        // A one-slot array lets the anonymous Callable hand its match back, since a captured local
        // must be effectively final.
        final JSONObject[] found = new JSONObject[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Every poll rescans all _update messages and keeps the last match, so the latest
                // update carrying key = value wins.
                for (JSONObject message : messages(_page, "_update")) {
                    JSONObject update = message.optJSONObject("update");
                    // The match uses equals on the parsed value, so the argument must have the
                    // update's own type: "COMPLETED" as a String, true as a Boolean, a number as a
                    // number.
                    if (path.equals(message.optString("path")) && update != null && value.equals(update.opt(key))) {
                        found[0] = update;
                    }
                }
                return found[0] != null;
            }
        }, 10000);
        // waitFor's result is ignored; this check turns a timeout into a failure that names the
        // path, key and value.
        assertNotNull("no update " + key + "=" + value + " on " + path, found[0]);
        return found[0];
    }

    private void updateLibrary() throws Exception {
        action("add", "transactionService", "{'type':'libraryUpdate'}");
        // the update's transaction ends when the library has its folios
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The transactions path gets a "remove" when the update's transaction ends, which,
                // by the comment above, happens once the folios have arrived.
                return lastUpdate(_page, "transactionService.transactions").has("remove");
            }
        }, 10000);
    }

    /**
     * Registers one browser activity with two ACTION_VIEW filters for http, one untyped and one
     * for text/html, so http intents resolve with or without a MIME type.
     */
    private static void installBrowser() throws Exception {
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        Shadows.shadowOf(app().getPackageManager()).addActivityIfNotPresent(browser);
        for (String type : new String[] { null, "text/html" }) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme("http");
            if (type != null) {
                filter.addDataType(type);
            }
            Shadows.shadowOf(app().getPackageManager()).addIntentFilterForActivity(browser, filter);
        }
    }

    /** LibraryAPIReady activates every library service; the page gets each one's state at once. */
    @Test
    public void libraryApiReadyInitializesEveryService() throws Exception {
        // The services arrive in a fixed order; the indexes read below (0, 1, 4, 5, 7) depend on
        // it.
        List<JSONObject> init = messages(_page, "_initialize");
        StringBuilder paths = new StringBuilder();
        for (JSONObject service : init) {
            paths.append(service.getString("path")).append(' ');
        }
        // The trailing space comes from the append after each path.
        assertEquals("authenticationService libraryService transactionService dialogService deviceService "
            + "configurationService analyticsService settingsService ", paths.toString());

        assertFalse(init.get(0).getJSONObject("update").getBoolean("isUserAuthenticated"));
        // Before any libraryUpdate the folio map is empty.
        assertEquals(0, init.get(1).getJSONObject("update").getJSONArray("folioMap").length());
        JSONObject device = init.get(4).getJSONObject("update");
        assertTrue(device.getBoolean("isOnline"));
        assertEquals("wifi", device.getString("networkType"));
        // What the settings file and the manifest say, as the page reads them
        JSONObject configuration = init.get(5).getJSONObject("update");
        assertEquals("bravimex.hub", configuration.getString("applicationID"));
        assertEquals("32.5.6", configuration.getString("applicationVersion"));
        // Analytics/ShowOptInDialog is true and the reader has not chosen: tracking is off
        JSONObject analytics = init.get(7).getJSONObject("update").getJSONObject("analytics").getJSONObject("update");
        assertFalse(analytics.getBoolean("isEnabled"));
        assertTrue(analytics.getBoolean("isSupported"));
    }

    /** libraryService: the folio list comes from the server through a libraryUpdate transaction. */
    @Test
    public void libraryUpdateFillsTheFolioList() throws Exception {
        updateLibrary();

        JSONArray added = lastUpdate(_page, "libraryService.folioMap").getJSONArray("add");
        assertEquals(2, added.length());
        // The two folios may arrive in either order, so the free one is picked by id.
        JSONObject free = added.getJSONObject(0).getString("id").equals("sample-free") ? added.getJSONObject(0) : added.getJSONObject(1);
        // The paid one is whichever entry the free one is not, compared by reference.
        JSONObject paid = free == added.getJSONObject(0) ? added.getJSONObject(1) : added.getJSONObject(0);
        assertEquals(200, free.getInt("state"));
        assertTrue(free.getBoolean("isDownloadable"));
        assertEquals(100, paid.getInt("state"));
        assertEquals("$0.99", paid.getString("price"));
    }

    /** transactionService: a download runs against the server and reports its progress and end. */
    @Test
    public void downloadTransactionInstallsTheFolio() throws Exception {
        updateLibrary();
        action("add", "transactionService", "{'type':'download','folioId':'sample-free','id':'dl-1'}");

        // waitForUpdate already fails on a timeout; reading the state again only restates the
        // match.
        assertEquals(1000, waitForUpdate("libraryService.folioMap['sample-free']", "state", 1000).getInt("state"));
        JSONObject added = null;
        boolean sawProgress = false;
        // After the install, all updates are scanned: the add that carries id dl-1 gives the
        // transaction's type and folio, and a per-transaction update must reach progress 100.
        for (JSONObject message : messages(_page, "_update")) {
            if (message.getString("path").equals("transactionService.transactions") && message.has("add")
                    && message.getJSONArray("add").getJSONObject(0).getString("id").equals("dl-1")) {
                added = message.getJSONArray("add").getJSONObject(0);
            }
            if (message.getString("path").equals("transactionService.transactions['dl-1']")) {
                // optInt yields 0 when progress is absent, so updates without it never set the
                // flag.
                sawProgress |= message.getJSONObject("update").optInt("progress") == 100;
            }
        }
        assertEquals("download", added.getString("type"));
        assertEquals("sample-free", added.getString("folioId"));
        assertTrue(sawProgress);
        assertEquals("COMPLETED", waitForUpdate("transactionService.transactions['dl-1']", "state", "COMPLETED").getString("state"));
        // The server recorded exactly one downloadComplete, and its entry begins with the folio id
        // and a space.
        assertEquals(1, LocalServer.recorded("downloadComplete").size());
        assertTrue(LocalServer.recorded("downloadComplete").get(0).startsWith("sample-free "));
    }

    /** transactionService: a purchase asks the store, which answers unpaid; the folio stays for sale. */
    @Test
    public void purchaseTransactionLeavesTheFolioForSale() throws Exception {
        updateLibrary();
        action("add", "transactionService", "{'type':'purchase','folioId':'sample-paid','id':'buy-1'}");

        // The purchase transaction must end FAILED, and the folio's map entry must still show it
        // as purchasable.
        waitForUpdate("transactionService.transactions['buy-1']", "state", "FAILED");
        JSONObject paid = waitForUpdate("libraryService.folioMap['sample-paid']", "state", 100);
        assertTrue(paid.getBoolean("isPurchasable"));
        // No receipt reached the server, since the store never reported a payment.
        assertEquals(0, LocalServer.recorded("receipt").size());
    }

    /** dialogService: open shows the URL in the in-app browser, openExternal hands it to an app. */
    @Test
    public void dialogServiceOpensTheInAppBrowserAndExternalApps() throws Exception {
        // open needs no installed browser: it starts InAppBrowserActivity with the URL as an
        // extra.
        action("call", "dialogService", "{'method':'open','url':'http://127.0.0.1:8089/page.html'}");
        Intent browser = Shadows.shadowOf(_activity).getNextStartedActivity();
        assertEquals(InAppBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8089/page.html", browser.getStringExtra("url"));

        // The browser is installed only before openExternal, whose ACTION_VIEW intent needs an
        // activity to resolve to.
        installBrowser();
        action("call", "dialogService", "{'method':'openExternal','url':'http://127.0.0.1:8089/other.html'}");
        Intent external = Shadows.shadowOf(_activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("http://127.0.0.1:8089/other.html", external.getDataString());
    }

    /** deviceService: the page hears when the device goes offline. */
    @Test
    public void deviceServicePushesNetworkChanges() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The same as useNoNetwork: no active network, then the connectivity broadcast the app
        // listens for.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        JSONObject update = waitForUpdate("deviceService", "isOnline", false);
        // With no active network the type is reported as "unknown".
        assertEquals("unknown", update.getString("networkType"));
    }

    /** configurationService: canOpenURL answers the page's callback, by what the device can open. */
    @Test
    public void configurationServiceAnswersCanOpenUrl() throws Exception {
        installBrowser();
        // Each callbackId marks its own answer, so the two canOpenURL replies can be told apart.
        action("call", "configurationService", "{'method':'canOpenURL','url':'http://example.com/','callbackId':'c1'}");
        assertTrue(waitForUpdate("configurationService", "callbackId", "c1").getBoolean("urlCanBeOpened"));
        // A scheme no installed activity handles gives false.
        action("call", "configurationService", "{'method':'canOpenURL','url':'nosuchscheme:x','callbackId':'c2'}");
        assertFalse(waitForUpdate("configurationService", "callbackId", "c2").getBoolean("urlCanBeOpened"));
    }

    /** analyticsService: the page's purchase and custom events reach the analytics recorder. */
    @Test
    public void analyticsServiceEventsReachTheRecorder() throws Exception {
        get(PreferencesService.class).setBoolean(R.string.prefs_key_enable_usage_tracking, true);
        // Clearing the recorder leaves only this test's actions in the list.
        AnalyticsRecorder.getInstance().clear();

        action("call", "analyticsService", "{'method':'trackPurchaseStart','event':{'variables':"
            + "{'productId':'bravimex.sample.paid','folioManifestId':'sample-2','customVariable1':'cover'}}}");
        action("call", "analyticsService", "{'method':'trackCustomEvent','event':{'analyticsEvent':'customEvent3',"
            + "'variables':{'stackTitle':'Story'}}}");
        // Three calls are made but only two actions are expected; this third one records nothing.
        action("call", "analyticsService", "{'method':'trackCustomEvent','event':{'analyticsEvent':'customEvent11','variables':{}}}");

        List<AnalyticsRecorder.Action> actions = AnalyticsRecorder.getInstance().getRecordedActions();
        assertEquals(2, actions.size());
        assertEquals("FOLIO_PURCHASE_START", actions.get(0).name);
        assertEquals("bravimex.sample.paid", actions.get(0).data.get("productId"));
        // The page's folioManifestId arrives in the recorded action as issueId.
        assertEquals("sample-2", actions.get(0).data.get("issueId"));
        assertEquals("cover", actions.get(0).data.get("customVariable1"));
        assertEquals("CUSTOM_EVENT3", actions.get(1).name);
        assertEquals("Story", actions.get(1).data.get("stackTitle"));
        // The posts to the server's analytics endpoint are polled for, since they arrive later
        // than the recorded actions.
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return LocalServer.recorded("analytics").size() == 2;
            }
        }, 5000));
    }

    /** settingsService: the reader's answer to the opt-in prompt reaches the page; the page opens settings. */
    @Test
    public void settingsServiceFollowsTheUsageTrackingChoice() throws Exception {
        // The usage-tracking opt-in prompt is already showing once the activity has started; the
        // positive button accepts it.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(prompt);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the stored choice reach the page before the update is read.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();

        JSONObject analytics = lastUpdate(_page, "settingsService.analytics");
        assertTrue(analytics.getJSONObject("update").getBoolean("isEnabled"));

        action("call", "settingsService", "{'method':'displaySettingsDialog'}");
        Intent settings = Shadows.shadowOf(_activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
    }

    /** authenticationService: displaySignIn shows the sign-in dialog; a sign-in reaches the page. */
    @Test
    public void authenticationServiceShowsSignInAndPushesTheUser() throws Exception {
        // displaySignIn must add a fragment tagged "authDialog".
        action("call", "authenticationService", "{'method':'displaySignIn'}");
        assertNotNull(_activity.getFragmentManager().findFragmentByTag("authDialog"));

        // The sign-in goes straight through the activity, not through the dialog's fields.
        _activity.signIn("reader@example.com", "secret");
        JSONObject update = waitForUpdate("authenticationService", "isUserAuthenticated", true);
        assertEquals("reader@example.com", update.getString("userName"));
        assertFalse(update.getString("token").isEmpty());
    }

    /** Messages the bridge cannot read are dropped; the bridge goes on answering. */
    @Test
    public void malformedBridgeMessagesAreDropped() throws Exception {
        // The count taken now lets the check at the end see how many updates the broken messages
        // added.
        int before = messages(_page, "_update").size();
        // Each message after this one is broken in a different way: no JSON, no event type, no
        // actions, an unknown service, a call without a method, an unknown transaction, an unknown
        // folio, and an unknown transaction type.
        send("not json");
        send("{'event':{'bridgeLocation':'x'}}");
        send("{'event':{'type':'LibraryAPIActions'}}");
        send("{'event':{'type':'LibraryAPIActions','actions':[{'action':'call','path':'noSuchService','data':{}}]}}");
        action("call", "configurationService", "{'url':'http://example.com/','callbackId':'c0'}");
        action("call", "transactionService", "{'method':'cancel','id':'no-such-transaction'}");
        action("add", "transactionService", "{'type':'download','folioId':'no-such-folio'}");
        action("add", "transactionService", "{'type':'teleport','folioId':'sample-free'}");
        // in an array, entries before a broken one are handled and the rest is skipped
        send("[{'event':{'type':'LibraryAPIActions','actions':[{'action':'call','path':'configurationService',"
            + "'data':{'method':'canOpenURL','url':'http://example.com/','callbackId':'c1'}}]}},{'event':{}},"
            + "{'event':{'type':'LibraryAPIActions','actions':[{'action':'call','path':'configurationService',"
            + "'data':{'method':'canOpenURL','url':'http://example.com/','callbackId':'c2'}}]}}]");

        List<JSONObject> updates = messages(_page, "_update");
        // Exactly one update was added: the answer for c1, as c2 came after the broken middle
        // entry of the array.
        assertEquals(before + 1, updates.size());
        assertEquals("c1", updates.get(before).getJSONObject("update").getString("callbackId"));
        // Neither add produced a transaction: nothing was ever sent on the transactions path.
        assertNull(lastUpdate(_page, "transactionService.transactions"));
    }
}
