/*
 * Launches InAppBrowserActivity under Robolectric with a "url" extra and drives it through
 * ShadowWebView, checking that the WebView loads that URL and that the action bar's back, forward,
 * cancel-or-refresh and external-link buttons follow the page state. The shadow's history changes
 * only when the test pushes entries. After changing it, the test calls the chrome client's
 * onProgressChanged and relies on that callback to make the activity refresh the bar. The steps
 * run in one order: history is built, back and forward are clicked, the loading state is faked,
 * and last the external link is opened.
 */
package bravimex.hub.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bravimex.hub.AppTestBase;
import bravimex.hub.InAppBrowserActivity;
import bravimex.hub.R;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

/** The in-app browser that the HTML library, links and overlays open. */
public class InAppBrowserTest extends AppTestBase {

    @Test
    public void inAppBrowserOpensTheUrlAndItsButtonsWork() throws Exception {
        Intent intent = new Intent(app(), InAppBrowserActivity.class).putExtra("url", "http://127.0.0.1:8089/page.html");
        // setup() runs create, start and resume, so the views and the action bar's custom view
        // exist before they are looked up.
        InAppBrowserActivity browser = Robolectric.buildActivity(InAppBrowserActivity.class, intent).setup().get();
        WebView web = (WebView) browser.findViewById(R.id.inAppBrowserWebView);
        ShadowWebView page = Shadows.shadowOf(web);
        assertEquals("http://127.0.0.1:8089/page.html", page.getLastLoadedUrl());

        View bar = browser.getActionBar().getCustomView();
        View back = bar.findViewById(R.id.back);
        View forward = bar.findViewById(R.id.forward);
        // A fresh shadow history is empty, so there is nothing to go back to yet.
        assertFalse(back.isEnabled());
        // the reader follows a link on the page
        page.pushEntryToHistory("http://127.0.0.1:8089/page.html");
        page.pushEntryToHistory("http://127.0.0.1:8089/next.html");
        // Progress 100 stands for a finished load, after which back must be enabled for the two
        // pushed entries and forward disabled.
        page.getWebChromeClient().onProgressChanged(web, 100);
        assertTrue(back.isEnabled());
        assertFalse(forward.isEnabled());
        back.performClick();
        // ShadowWebView counts goBack calls, so one click must give exactly one.
        assertEquals(1, page.getGoBackInvocations());
        assertTrue(forward.isEnabled());
        forward.performClick();
        assertEquals(1, page.getGoForwardInvocations());

        // loaded, the button offers a reload; while a page loads, it stops it and the bar shows
        View cancelRefresh = bar.findViewById(R.id.cancel_refresh);
        View progress = browser.findViewById(R.id.inAppBrowserProgressBar);
        assertEquals(browser.getString(R.string.in_browser_refresh), cancelRefresh.getContentDescription());
        assertEquals(View.GONE, progress.getVisibility());
        // Progress 40 is a load still under way: the button switches to its cancel description and
        // the progress bar shows.
        page.getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(browser.getString(R.string.in_browser_cancel), cancelRefresh.getContentDescription());
        assertEquals(View.VISIBLE, progress.getVisibility());
        cancelRefresh.performClick();
        // At 40 the button is in its cancel state, so the click must not cause a reload.
        assertEquals(0, page.getReloadInvocations());

        ComponentName other = new ComponentName("com.example.browser", "com.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataType("text/html");
        // Registers a browser activity with an http, text/html VIEW filter, so the shadow package
        // manager has an activity to resolve the external VIEW intent to.
        Shadows.shadowOf(app().getPackageManager()).addActivityIfNotPresent(other);
        Shadows.shadowOf(app().getPackageManager()).addIntentFilterForActivity(other, filter);
        bar.findViewById(R.id.external_link).performClick();
        Intent external = Shadows.shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        // After back and then forward, the current entry is next.html again, so that is the page
        // handed to the external browser.
        assertEquals("http://127.0.0.1:8089/next.html", external.getDataString());
    }
}
