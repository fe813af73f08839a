package bravimex.hub.utils;

import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * A device with a memory card, which Robolectric's lacks: while inserted, the app's files
 * directory on the card follows the primary one in getExternalFilesDirs.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowMemoryCard extends ShadowContextImpl {

    private static File _card;

    /** Inserts a mounted card and returns the app's directory on it. */
    public static File insert() throws Exception {
        _card = new File(RuntimeEnvironment.getTempDirectory().create("card").toFile(), "Android/data/bravimex.hub/files");
        _card.mkdirs();
        ShadowEnvironment.setExternalStorageState(_card, Environment.MEDIA_MOUNTED);
        return _card;
    }

    /** Takes the card out: it is no longer listed, and its files can't be written. */
    public static void remove() {
        ShadowEnvironment.setExternalStorageState(_card, Environment.MEDIA_REMOVED);
        _card = null;
    }

    @Implementation
    protected File[] getExternalFilesDirs(String type) {
        File primary = getExternalFilesDir(type);
        return _card == null ? new File[] { primary } : new File[] { primary, _card };
    }
}
