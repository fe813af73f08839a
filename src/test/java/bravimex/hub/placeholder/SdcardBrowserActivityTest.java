/*
 * Starts the storage browser and taps folder rows by name until a folio folder is chosen. It
 * checks that the choice starts FolioActivity with that folder's URI. It then opens the reader
 * from the same intent and checks the folio's id and the colour of its first page.
 */
package bravimex.hub.placeholder;

import static bravimex.hub.content.PageContentTest.assertShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import bravimex.hub.content.CrossfadeView;
import bravimex.hub.folioview.FolioActivity;
import bravimex.hub.folioview.ReaderTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.io.File;

/** A folio folder chosen on the device's storage opens in the reader. */
public class SdcardBrowserActivityTest extends ReaderTestBase {

    /** Taps the row of the folder with the name. */
    private static void choose(ListView list, String name) {
        run(100);
        // Rows are matched by File.getName() of each adapter item. If none matches, an
        // AssertionError names the missing folder, so a wrong layout fails with a clear message.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((File) list.getAdapter().getItem(i)).getName())) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("No folder " + name);
    }

    @Test
    public void chosenFolioFolderOpensInTheReader() throws Exception {
        SdcardBrowserActivity browser = Robolectric.buildActivity(SdcardBrowserActivity.class).setup().get();
        ListView list = views(browser.getWindow().getDecorView(), ListView.class).get(0);

        // The storage root lists the Folios folder; a folder without Folio.xml opens as a list.
        choose(list, "Folios");
        // sideloaded holds a Folio.xml, so choosing it starts the reader instead of listing the
        // folder.
        choose(list, "sideloaded");
        Intent intent = Shadows.shadowOf(browser).getNextStartedActivity();
        assertEquals(FolioActivity.class.getName(), intent.getComponent().getClassName());
        // The reader receives the folder as a file URI under the extra "folio_dir".
        assertEquals(Uri.fromFile(_folioDir), intent.getParcelableExtra("folio_dir"));

        // Opens the reader from the intent the browser produced, so the reader sees the same
        // extras.
        FolioActivity reader = open(intent);
        assertFalse(reader.isFinishing());
        assertEquals("sideloaded", folio().getId());
        // The first page's crossfade view must show the colour painted by the sideloaded folio's
        // content.
        assertShows(0xFF3060C0, views(reader.findViewById(android.R.id.content), CrossfadeView.class).get(0));
    }
}
