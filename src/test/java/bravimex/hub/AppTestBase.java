package bravimex.hub;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import bravimex.hub.library.model.LibraryModel;
import bravimex.hub.library.operation.FolioArchive;
import bravimex.hub.library.operation.FolioDownload;
import bravimex.hub.library.operation.FolioUpdate;
import bravimex.hub.library.operation.OperationFactory;
import bravimex.hub.library.operation.SectionDownload;
import bravimex.hub.library.operation.SectionUpdate;
import bravimex.hub.model.Article;
import bravimex.hub.model.Folio;
import bravimex.hub.model.OtherFolioPart;
import bravimex.hub.model.Section;
import bravimex.hub.model.Subscription;
import bravimex.hub.persistence.ApplicationOpenHelper;
import bravimex.hub.utils.concurrent.BackgroundExecutor;
import bravimex.stub.server.LocalServer;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app as it runs on a device: MainApplication from the manifest, its object graph, and the
 * local server stand-in on the address that res/raw/app_settings_raw.xml names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    public static final int SERVER_PORT = 8089;

    @Before
    public void startServer() throws Exception {
        // In case work that a test before this one left running made a DAO after it ended.
        forgetDaos();
        prepareNativeGraphics();
        LocalServer.start(SERVER_PORT, new File("stubs/data"));
    }

    /**
     * Robolectric's native graphics set themselves up on the process's first decode of a file, and
     * that setup needs more stack than a background thread of the app has (on one it overflows and
     * the process hangs), so a thread with room decodes a file first.
     */
    private static void prepareNativeGraphics() throws Exception {
        final File png = File.createTempFile("prepare", ".png");
        FileOutputStream out = new FileOutputStream(png);
        try {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        Thread thread = new Thread(null, new Runnable() {
            @Override
            public void run() {
                BitmapFactory.decodeFile(png.getPath());
            }
        }, "prepareNativeGraphics", 16 << 20);
        thread.start();
        thread.join();
        png.delete();
    }

    @After
    public void stopServer() throws Exception {
        // Work that the test set going (a refresh after a subscription, say) ends first, so that
        // it makes no DAO on this test's database afterwards.
        final LibraryModel model = get(LibraryModel.class);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return model.getCurrentStateChangingOperation() == null;
            }
        }, 10000);
        LocalServer.stop();
        forgetDaos();
        closeDatabase();
    }

    /**
     * A new start of the app on the same database and files, as after its process was killed:
     * a new object graph, static injection and upgrade check (MainApplication.init), and no
     * model object of the last start.
     */
    protected static void restartApp() throws Exception {
        forgetDaos();
        closeDatabase();
        app().init();
    }

    /**
     * Grants the sample user the paid folio in a copy of the server's data: the shipped data
     * grants nothing.
     */
    protected static File entitle(File data) throws Exception {
        Files.write(new File(data, "entitlements.txt").toPath(),
            "reader@example.com bravimex.sample.paid integrator\n".getBytes("UTF-8"), StandardOpenOption.APPEND);
        return data;
    }

    /**
     * The model and operation classes keep their DAO, bound to one start's database connection
     * and object cache (whose objects it injects from that start's graph), in a static field;
     * Robolectric keeps statics from test to test.
     */
    private static void forgetDaos() throws Exception {
        for (Class<?> type : new Class<?>[] { Folio.class, Article.class, OtherFolioPart.class, Section.class,
                Subscription.class, FolioDownload.class, FolioUpdate.class, FolioArchive.class,
                SectionDownload.class, SectionUpdate.class }) {
            Field dao = type.getDeclaredField("_dao");
            dao.setAccessible(true);
            dao.set(null, null);
        }
    }

    /**
     * Closes the database helper that OrmLite's OpenHelperManager keeps for the process, and that
     * allows one instance, so that the next start opens the database of its own data folder: each
     * test has a database of its own.
     */
    private static void closeDatabase() throws Exception {
        Field count = ApplicationOpenHelper.class.getDeclaredField("_instanceCount");
        count.setAccessible(true);
        if (((AtomicInteger) count.get(null)).getAndSet(0) > 0) {
            OpenHelperManager.releaseHelper();
        }
        OpenHelperManager.setHelper(null);
    }

    protected static MainApplication app() {
        return MainApplication.getApplication();
    }

    /** An object of the app's graph, as the app itself would be handed it. */
    protected static <T> T get(Class<T> type) {
        return app().getApplicationGraph().get(type);
    }

    /** Puts the device on Wi-Fi, an unmetered network. */
    protected static void useWifi() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        Shadows.shadowOf(cm).setActiveNetworkInfo(wifi);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Puts the device on a mobile network, a metered one (no broadcast: the app reads it when it asks). */
    protected static void useMobile() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Takes the device off every network. */
    protected static void useNoNetwork() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Gives the device mounted storage with room to spare (Robolectric's has neither). */
    protected static void useStorage() {
        File storage = app().getExternalFilesDir(null);
        ShadowEnvironment.setExternalStorageState(storage, Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(storage, 100000, 50000, 50000);
    }

    /** Fills the library from the server and downloads one of its folios, as the library screen would. */
    protected static Folio downloadFolio(String id) throws Exception {
        useWifi();
        useStorage();
        final LibraryModel library = get(LibraryModel.class);
        library.update();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return library.getCurrentStateChangingOperation() == null && library.getFolios().size() > 0;
            }
        }, 10000);
        final Folio folio = library.getFolios().get(id);
        get(OperationFactory.class).createFolioDownload(folio).start(get(BackgroundExecutor.class));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return folio.isInstalled() && folio.getCurrentOperations().isEmpty();
            }
        }, 10000);
        return folio;
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    protected static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for the given time, letting background work reach it. */
    protected static void settle(long millis) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return false;
            }
        }, millis);
    }
}
