package bravimex.hub.folioview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import bravimex.hub.AppTestBase;
import bravimex.hub.folioview.model.FolioViewModel;
import bravimex.hub.model.Folio;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The reader on the side-loaded sample folio (src/test/resources/sideloaded), copied to the
 * device's storage before each test. Bitmaps decode for real (native graphics), as the pages'
 * bitmap pool needs.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ReaderTestBase extends AppTestBase {

    protected File _folioDir;
    /** The reader last opened. */
    protected ActivityController<FolioActivity> _reader;

    @Before
    public void copySampleFolio() throws IOException {
        useWifi();
        _folioDir = new File(Environment.getExternalStorageDirectory(), "Folios/sideloaded");
        copy(new File("src/test/resources/sideloaded"), _folioDir);
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            for (String name : from.list()) {
                copy(new File(from, name), new File(to, name));
            }
        } else {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Opens the sample folio as SdcardBrowserActivity does, and lets its first pages load. */
    protected FolioActivity openFolio() {
        Intent intent = new Intent(app(), FolioActivity.class);
        intent.putExtra("folio_dir", Uri.fromFile(_folioDir));
        return open(intent);
    }

    protected FolioActivity open(Intent intent) {
        _reader = Robolectric.buildActivity(FolioActivity.class, intent).setup();
        run(500);
        return _reader.get();
    }

    protected static Folio folio() {
        return get(FolioViewModel.class).getCurrentFolio();
    }

    /** Runs the main looper's clock forward, so that posted work and animations happen. */
    protected static void run(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A finger moving from one window point to another in 50 ms. */
    protected static void swipe(Activity activity, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 5; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x1, y1, 0));
        run(1000);
    }

    /** A finger moving across the middle of the view by (dx, dy). */
    protected static void swipeOver(Activity activity, View view, float dx, float dy) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        float x = location[0] + (view.getWidth() - dx) / 2f;
        float y = location[1] + (view.getHeight() - dy) / 2f;
        swipe(activity, x, y, x + dx, y + dy);
    }

    /**
     * Runs the looper's clock and lets background work go on until the condition holds (five
     * seconds at most); returns the condition.
     */
    protected static boolean runUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            run(10);
            Thread.sleep(5);
        }
        return true;
    }

    /** Whether a log message starting so was written. */
    protected static boolean logged(String start) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.startsWith(start)) {
                return true;
            }
        }
        return false;
    }

    /** A tap at the centre of the view, as the user makes it (it is confirmed once no second tap follows). */
    protected static void tap(Activity activity, View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        float x = location[0] + view.getWidth() / 2f;
        float y = location[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        run(400);
    }

    /** The views of a type in the tree, in drawing order. */
    protected static <T> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        collect(root, type, found);
        return found;
    }

    private static <T> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), type, found);
            }
        }
    }
}
