package bravimex.hub.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import bravimex.hub.AccountTestBase;
import bravimex.hub.LibraryActivity;
import bravimex.hub.library.model.LibraryModel;
import bravimex.hub.model.Folio;
import bravimex.stub.server.LocalServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.concurrent.Callable;

/** LibraryModel.update runs a LibraryUpdate against the distribution server stand-in. */
public class LibraryUpdateTest extends AccountTestBase {

    /** The server's folios fill the model; a refresh with nothing new is answered 304, a later change is applied. */
    @Test
    public void refreshFillsTheModelThenOnlyChangesAreFetched() throws Exception {
        File data = copyOfData();
        LocalServer.start(SERVER_PORT, data);
        LibraryModel model = get(LibraryModel.class);

        assertCompletes(model.update());
        assertEquals(new TreeSet<String>(Arrays.asList("sample-free", "sample-paid")), new TreeSet<String>(model.getFolios().keySet()));
        Folio paid = model.getFolios().get("sample-paid");
        assertEquals("bravimex.sample.paid", paid.getProductId());
        assertEquals("A paid sample issue.", paid.getDescription());
        assertFalse(paid.isFree());
        assertTrue(model.getFolios().get("sample-free").isFree());
        String lastModified = model.getServerLastModifiedDate();
        assertNotNull(lastModified);

        // Edited, but dated before the last answer: the server has nothing newer, answers 304,
        // and the model keeps what it had.
        Path properties = data.toPath().resolve("folios/sample-paid/folio.properties");
        FileTime before = Files.getLastModifiedTime(properties);
        Files.write(properties, new String(Files.readAllBytes(properties), "UTF-8")
            .replace("A paid sample issue.", "Now with more pages.").getBytes("UTF-8"));
        Files.setLastModifiedTime(properties, before);
        assertCompletes(model.update());
        assertSame(paid, model.getFolios().get("sample-paid"));
        assertEquals("A paid sample issue.", paid.getDescription());
        assertEquals(lastModified, model.getServerLastModifiedDate());

        // Dated later: the full list comes back and the change reaches the folio.
        Files.setLastModifiedTime(properties, FileTime.fromMillis(System.currentTimeMillis() + 60000));
        assertCompletes(model.update());
        assertSame(paid, model.getFolios().get("sample-paid"));
        assertEquals("Now with more pages.", paid.getDescription());
    }

    /** A ticket the server no longer knows fails the refresh with INVALID_TICKET, and the library signs the user out. */
    @Test
    public void expiredTicketSignsOut() throws Exception {
        useWifi();
        final LibraryModel model = get(LibraryModel.class);
        assertCompletes(model.signIn("reader@example.com", "secret"));
        assertTrue(model.isSignedIn());
        // A restarted server has forgotten every ticket it issued.
        LocalServer.start(SERVER_PORT, new File("stubs/data"));

        Robolectric.buildActivity(LibraryActivity.class).setup();
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !model.isSignedIn() && model.getCurrentStateChangingOperation() == null;
            }
        }, 10000));
        // The ticket's own message: 2131296308 is what DistributionException shows for INVALID_TICKET.
        assertTrue(alerted(app().getString(2131296308)));
    }
}
