/*
 * Builds HtmlAssetView directly from an article's index.html at 768×1024 and inspects it through
 * the recording WebView shadow. The shadow exposes the registered JavaScript interfaces, the
 * loaded URL, the evaluated scripts and the messages sent to the page. The tests play the page's
 * side by passing JSON strings to the bridge, then idle the main looper so queued answers reach
 * the recorded messages.
 */
package bravimex.hub.webview;

import static bravimex.hub.jsapi.ShadowRecordingWebView.lastUpdate;
import static bravimex.hub.jsapi.ShadowRecordingWebView.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import bravimex.hub.AppTestBase;
import bravimex.hub.content.HtmlAssetView;
import bravimex.hub.content.LoadPriority;
import bravimex.hub.folioview.model.FolioViewModel;
import bravimex.hub.foliomodel.Dimension;
import bravimex.hub.foliomodel.HtmlAsset;
import bravimex.hub.jsapi.JsApiMediator;
import bravimex.hub.jsapi.ReadingApiMediator;
import bravimex.hub.jsapi.ShadowRecordingWebView;
import bravimex.hub.library.operation.OperationFactory;
import bravimex.hub.model.Article;
import bravimex.hub.model.Folio;
import bravimex.hub.signal.SignalFactory;
import bravimex.hub.utils.ActivityLifecycleService;
import bravimex.hub.utils.concurrent.BackgroundExecutor;

import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * An HTML article in a folio, as ContentFactory builds it, with the reading API
 * that trusted content gets, the viewer's scripts, and its touches shared with the reader.
 */
@Config(shadows = ShadowRecordingWebView.class)
public class HtmlArticleTest extends AppTestBase {

    /**
     * Only the trusted flag varies between views; whether the reading API bridge is registered
     * depends on it.
     */
    private HtmlAssetView articleView(Article article, boolean trusted) {
        HtmlAsset asset = new HtmlAsset(Uri.fromFile(new File(article.getRoot(), "index.html")), new Dimension(768, 1024));
        return new HtmlAssetView(app(), asset, LoadPriority.ContentType.TILE_FOREGROUND, null, trusted,
            get(SignalFactory.class), get(ActivityLifecycleService.class));
    }

    /**
     * Runs the main looper's queued tasks; bridge answers and visibility changes are checked only
     * after this.
     */
    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page of a trusted HTML article reads the folio being read through the reading API. */
    @Test
    public void trustedHtmlArticleGetsTheReadingApi() throws Exception {
        final Folio folio = downloadFolio("sample-free");
        get(OperationFactory.class).createFolioParse(folio, 0).start(get(BackgroundExecutor.class));
        // The folio parse runs in the background; this polls for up to 10000 ms until the second
        // article's manifest is loaded, since the data-service answers use both articles'
        // metadata.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return folio.getArticles().get(1).isArticleManifestLoaded();
            }
        }, 10000);
        get(FolioViewModel.class).setCurrentFolio(folio);

        // An untrusted view registers nothing under the bridge name.
        assertNull(Shadows.shadowOf(articleView(folio.getArticles().get(0), false)).getJavascriptInterface("_adobedps_native_bridge"));
        HtmlAssetView view = articleView(folio.getArticles().get(0), true);
        JsApiMediator bridge = (JsApiMediator) Shadows.shadowOf(view).getJavascriptInterface("_adobedps_native_bridge");
        assertTrue(bridge instanceof ReadingApiMediator);

        // The page's handshake: the bridge is initialized, then the reading API reports ready.
        // After these two, the viewer sends _initialize with the readingService state.
        bridge.out("{\"event\":{\"type\":\"BridgeInitialized\",\"bridgeLocation\":\"window.adobeDPS\"}}");
        bridge.out("{\"event\":{\"type\":\"ReadingAPIReady\",\"version\":\"2.0\",\"id\":\"article\"}}");
        idle();
        JSONObject reading = messages(view, "_initialize").get(0);
        assertEquals("readingService", reading.getString("path"));
        assertEquals("sample-free", reading.getJSONObject("update").getJSONObject("currentFolio").getString("id"));

        // Four calls in one batch with callbacks 1 to 4, answered as four _update messages in the
        // same order. From article 0, relativeIndex 1 reaches article 1, while relativeIndex 2
        // lies past the two articles.
        String actions = "{\"event\":{\"type\":\"ReadingAPIActions\",\"actions\":["
            + "{\"action\":\"call\",\"path\":\"folioDataService\",\"data\":{\"method\":\"getTotalArticlesInSection\",\"callbackId\":1}},"
            + "{\"action\":\"call\",\"path\":\"folioDataService\",\"data\":{\"method\":\"getArticleMetaData\",\"relativeIndex\":1,\"callbackId\":2}},"
            + "{\"action\":\"call\",\"path\":\"folioDataService\",\"data\":{\"method\":\"getArticleMetaData\",\"relativeIndex\":2,\"callbackId\":3}},"
            + "{\"action\":\"call\",\"path\":\"folioDataService\",\"data\":{\"method\":\"getArticlePosition\",\"callbackId\":4}}]}}";
        bridge.out(actions);
        idle();
        java.util.List<JSONObject> answers = messages(view, "_update");
        assertEquals(4, answers.size());
        JSONObject total = answers.get(0).getJSONObject("update");
        assertEquals(1, total.getInt("callbackId"));
        // The section holds the two articles, cover and story.
        assertEquals(2, total.getInt("totalArticlesInSection"));
        JSONObject next = answers.get(1).getJSONObject("update");
        assertEquals(1, next.getInt("status"));
        assertEquals(folio.getArticles().get(1).getTitle(), next.optString("title", null));
        JSONObject outOfRange = answers.get(2).getJSONObject("update");
        // Status 0 marks the out-of-range lookup; its callbackId still ties the answer to the
        // third call.
        assertEquals(0, outOfRange.getInt("status"));
        assertEquals(3, outOfRange.getInt("callbackId"));
        JSONObject position = answers.get(3).getJSONObject("update");
        // The view shows article 0, so its index in the folio is 0, and it has one page.
        assertEquals(0, position.getInt("currentIndexInFolio"));
        assertEquals(1, position.getInt("totalPageCount"));
    }

    /** The article loads on demand, shows once its page has loaded, and gets the viewer's scripts. */
    @Test
    public void htmlArticleLoadsWithTheViewerScripts() throws Exception {
        Folio folio = downloadFolio("sample-free");
        HtmlAssetView view = articleView(folio.getArticles().get(0), false);
        // The view stays invisible until a page load completes.
        assertEquals(View.INVISIBLE, view.getVisibility());

        // The shadow is told to run successful load callbacks before loadContent starts the load,
        // so the load completes within this test.
        Shadows.shadowOf(view).performSuccessfulPageLoadClientCallbacks();
        assertTrue(view.loadContent());
        idle();
        assertTrue(Shadows.shadowOf(view).getLastLoadedUrl().endsWith("/index.html"));
        // The viewer's script is recognised by containing "openInNewWindow".
        assertTrue(Shadows.shadowOf(view).getLastEvaluatedJavascript().contains("openInNewWindow"));
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    /** A move that the page leaves alone becomes the reader's gesture (a page turn, say). */
    @Test
    public void gestureThePageLeavesGoesToTheReader() throws Exception {
        Folio folio = downloadFolio("sample-free");
        HtmlAssetView view = articleView(folio.getArticles().get(0), false);
        DpsWebViewJavascriptInterface page = (DpsWebViewJavascriptInterface) Shadows.shadowOf(view)
            .getJavascriptInterface(DpsAbstractWebView.JAVASCRIPT_INTERFACE_NAME);

        long now = SystemClock.uptimeMillis();
        // A native down event at (300, 400) goes to the view, and the page then reports its own
        // touch start and move. The view needs both before it decides who gets the gesture.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 400, 0);
        view.dispatchTouchEvent(down);
        page.jsEvent("touchstart", 1, 1, 300, 400, false);
        page.jsEvent("touchmove", 1, 1, -40, 0, false);
        idle();

        // The page did not claim the move, so the gesture target is the reader's CENTRAL.
        assertEquals(GestureTarget.CENTRAL, view.getGestureTarget());
    }
}
