package bravimex.hub;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bravimex.hub.library.CoverView;
import bravimex.hub.library.model.LibraryModel;
import bravimex.hub.library.model.LibraryViewModel;
import bravimex.hub.model.Folio;
import bravimex.stub.server.LocalServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The start command (README): the local server stand-in, then the app under Robolectric as a
 * device starts it — MainApplication, then the manifest's launcher activity — with the main looper
 * run until the library has loaded from the server. Saves a PNG of the screen and prints what the
 * library shows. Not a test: the test command leaves it out.
 *
 *   mvn -B -q test-compile exec:exec   (see pom.xml; arguments: PNG path, default target/library.png)
 */
@Config(qualifiers = "w768dp-h1024dp-port-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    private static String _png = "target/library.png";

    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            _png = args[0];
        }
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // A device on Wi-Fi: on a metered network the library first asks before it loads.
        useWifi();
        final Activity activity = Robolectric.buildActivity(
                Class.forName(launcherActivity()).asSubclass(Activity.class)).setup().get();
        final LibraryModel library = get(LibraryModel.class);
        // The folios that the library screen shows: those neither free, priced nor entitled stay hidden.
        final LibraryViewModel shown = get(LibraryViewModel.class);
        final List<CoverView> covers = new ArrayList<CoverView>();
        boolean loaded = waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                covers.clear();
                collect(activity.getWindow().getDecorView(), covers);
                List<Folio> folios = shown.getDisplayableFolios();
                return folios != null && !folios.isEmpty() && covers.size() >= folios.size();
            }
        }, 20000);
        // Previews arrive from the server after the covers.
        settle(2000);

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(_png);
        png.getAbsoluteFile().getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }

        System.out.println("Library " + (loaded ? "loaded" : "NOT loaded") + " from " + LocalServer.class.getSimpleName()
                + ": " + library.getFolios().size() + " folios, " + covers.size() + " covers");
        for (CoverView cover : covers) {
            List<String> texts = new ArrayList<String>();
            collectText(cover, texts);
            System.out.println("  cover: " + texts);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
    }

    /** The activity that the manifest names as the launcher. */
    private static String launcherActivity() {
        android.content.Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return launch.getComponent().getClassName();
    }

    private static void collect(View view, List<CoverView> covers) {
        if (view instanceof CoverView && view.isShown()) {
            covers.add((CoverView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), covers);
            }
        }
    }

    private static void collectText(View view, List<String> texts) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
