/*
 * Exercises FolioActivity on the sample folio with the helpers of ReaderTestBase. Touch events are
 * dispatched to the activity and the main looper is run forward. The outcome is read from the
 * current Folio's scroll positions, the views or the action bar. Within a vertical article a swipe
 * moves that article's page focus index, while moving between articles changes the folio's focus
 * index. Two tests drive the lifecycle by hand: one destroys the reader and checks the saved
 * position on reopening, the other breaks the folio's files and checks that the reader finishes.
 */
package bravimex.hub.folioview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import bravimex.hub.R;
import bravimex.hub.folioview.toc.TocListView;
import bravimex.hub.folioview.view.FolioDrawerLayout;
import bravimex.hub.folioview.view.ScrollView2D;
import bravimex.hub.model.Folio;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Reading a folio in FolioActivity. */
public class FolioActivityTest extends ReaderTestBase {

    /** The scroll view of an article (index 0 is the first article's). */
    private static ScrollView2D articleScrollView(FolioActivity activity, int article) {
        // Looks up the article's view by using its index as the view id, then takes the first
        // scroll view found depth first inside it.
        View articleView = activity.findViewById(android.R.id.content).findViewById(article);
        return views(articleView, ScrollView2D.class).get(0);
    }

    @Test
    public void swipesMoveBetweenPagesAndArticles() {
        FolioActivity activity = openFolio();
        Folio folio = folio();
        assertEquals(0, folio.getScrollPosition().getFocusIndex());
        assertEquals(0, folio.getArticles().get(0).getScrollPosition().getFocusIndex());

        // Up: the next page of the vertical article; left: the next article.
        swipe(activity, 160, 400, 160, 100);
        // The upward swipe moved article 0 to its second page without changing the article.
        assertEquals(1, folio.getArticles().get(0).getScrollPosition().getFocusIndex());
        assertEquals(0, folio.getScrollPosition().getFocusIndex());
        // A leftward swipe of 200 moves to article 1, and the rightward one moves back. Article 0
        // is still on its second page, so each article keeps its own page.
        swipe(activity, 250, 200, 50, 200);
        assertEquals(1, folio.getScrollPosition().getFocusIndex());
        swipe(activity, 50, 200, 250, 200);
        assertEquals(0, folio.getScrollPosition().getFocusIndex());
        assertEquals(1, folio.getArticles().get(0).getScrollPosition().getFocusIndex());
    }

    @Test
    public void tableOfContentsJumpsToTheTappedArticleAndBackReturns() {
        FolioActivity activity = openFolio();
        ShadowActivity shadow = Shadows.shadowOf(activity);
        TocListView toc = (TocListView) activity.findViewById(R.id.tocListContainer);
        FolioDrawerLayout drawer = (FolioDrawerLayout) toc.getParent();
        assertFalse(backButtonShown(activity));

        // Opening the drawer is animated, so slide runs its frames before the state is checked.
        shadow.clickMenuItem(R.id.menu_showtoc);
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        // Clicks the row at position 2, which leads to the article at index 2; after that jump the
        // back item appears.
        toc.performItemClick(toc.getChildAt(2), 2, 2);
        slide(drawer);
        assertEquals(2, folio().getScrollPosition().getFocusIndex());
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));

        assertTrue(backButtonShown(activity));
        // Back returns the folio to article 0 and hides the item again.
        shadow.clickMenuItem(R.id.menu_back_button);
        run(500);
        assertEquals(0, folio().getScrollPosition().getFocusIndex());
        assertFalse(backButtonShown(activity));
    }

    /** Runs the drawer's slide: no frames are drawn here, so its scroll is computed as a frame would. */
    private static void slide(FolioDrawerLayout drawer) {
        // Runs 40 steps of 16 ms, 640 ms in all, calling computeScroll after each one as a drawn
        // frame would.
        for (int i = 0; i < 40; i++) {
            run(16);
            drawer.computeScroll();
        }
    }

    /** The action bar shows the back item's view only while the item is visible. */
    private static boolean backButtonShown(FolioActivity activity) {
        // Searches the decor view, which holds the action bar; the item's view is found only while
        // the item is visible.
        return activity.getWindow().getDecorView().findViewById(R.id.menu_back_button) != null;
    }

    @Test
    public void doubleTapZoomsAZoomableArticleAndBack() {
        FolioActivity activity = openFolio();
        ScrollView2D pages = articleScrollView(activity, 0);
        int width = pages.getContentView().getWidth();

        // The first double tap must widen the page content, and the second must bring it back to
        // exactly the starting width.
        doubleTap(activity, 160, 300);
        assertTrue(pages.getContentView().getWidth() > width);
        doubleTap(activity, 160, 300);
        assertEquals(width, pages.getContentView().getWidth());
    }

    private static void doubleTap(FolioActivity activity, float x, float y) {
        // Two down-up pairs 100 ms apart at one point, each up 20 ms after its down; the
        // half-second run lets any zoom that follows complete.
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 120, MotionEvent.ACTION_UP, x, y, 0));
        run(500);
    }

    @Test
    public void tapOnThePageShowsTheHudUntilItsTimerHidesIt() {
        FolioActivity activity = openFolio();
        // The HUD is the action bar here: hidden on opening, shown by a tap, and hidden again once
        // 3000 ms pass with no input.
        assertFalse(activity.getActionBar().isShowing());

        tap(activity, articleScrollView(activity, 0));
        assertTrue(activity.getActionBar().isShowing());
        run(3000);
        assertFalse(activity.getActionBar().isShowing());
    }

    /** The reader saves the folio when it leaves; opened again by id, it resumes where it was left. */
    @Test
    public void reopeningByIdResumesAtTheSavedArticle() throws Exception {
        FolioActivity first = openFolio();
        Folio folio = folio();
        // Moves to article 1 before leaving, so the saved position differs from the start.
        swipe(first, 250, 200, 50, 200);
        first.finish();
        // Runs the lifecycle through to destroy so the reader saves the folio, then settles any
        // work it left.
        _reader.pause().stop().destroy();
        settle(500);

        // Opens by folioId instead of the folio_dir extra used by openFolio.
        FolioActivity second = open(new Intent(app(), FolioActivity.class).putExtra("folioId", folio.getId()));
        assertEquals(1, folio().getScrollPosition().getFocusIndex());
        ScrollView2D articles = views(second.findViewById(android.R.id.content), ScrollView2D.class).get(0);
        // The article strip is scrolled by exactly one article's width, which puts article 1 at
        // its left edge.
        assertEquals(articleScrollView(second, 1).getWidth(), articles.getScrollX());
    }

    /** A folder without a folio ends the reader at once; an article that cannot be read ends it with a message. */
    @Test
    public void unreadableFolioEndsTheReader() throws Exception {
        // An activity that finishes in onCreate goes straight to onDestroy.
        new File(_folioDir, "Folio.xml").renameTo(new File(_folioDir, "Folio.old"));
        // Without Folio.xml the folder holds no folio; create alone is enough because the activity
        // finishes there.
        Intent intent = new Intent(app(), FolioActivity.class).putExtra("folio_dir", Uri.fromFile(_folioDir));
        ActivityController<FolioActivity> reader = Robolectric.buildActivity(FolioActivity.class, intent).create();
        assertTrue(reader.get().isFinishing());
        reader.destroy();

        new File(_folioDir, "Folio.old").renameTo(new File(_folioDir, "Folio.xml"));
        // With the folio file restored, an unclosed root in the pdf article's Folio.xml lets the
        // folio open but leaves that article unreadable. The reader then finishes after showing
        // the unsupported_folio toast.
        Files.write(new File(_folioDir, "pdf/Folio.xml").toPath(), "<folio>".getBytes(StandardCharsets.UTF_8));
        FolioActivity activity = openFolio();
        assertTrue(runUntil(() -> activity.isFinishing()));
        assertEquals(activity.getString(R.string.unsupported_folio), ShadowToast.getTextOfLatestToast());
    }
}
