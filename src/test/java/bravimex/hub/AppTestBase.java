package bravimex.hub;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import bravimex.stub.server.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * The app as it runs on a device: MainApplication from the manifest, its object graph, and the
 * local server stand-in on the address that res/raw/app_settings_raw.xml names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    public static final int SERVER_PORT = 8089;

    @Before
    public void startServer() throws Exception {
        LocalServer.start(SERVER_PORT, new File("stubs/data"));
    }

    @After
    public void stopServer() {
        LocalServer.stop();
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
