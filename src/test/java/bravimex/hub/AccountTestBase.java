package bravimex.hub;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import bravimex.hub.library.model.LibraryModel;
import bravimex.hub.library.operation.FolioArchive;
import bravimex.hub.library.operation.FolioDownload;
import bravimex.hub.library.operation.FolioUpdate;
import bravimex.hub.library.operation.Operation;
import bravimex.hub.library.operation.OperationState;
import bravimex.hub.library.operation.SectionDownload;
import bravimex.hub.library.operation.SectionUpdate;
import bravimex.hub.model.Article;
import bravimex.hub.model.Folio;
import bravimex.hub.model.OtherFolioPart;
import bravimex.hub.model.Section;
import bravimex.hub.model.Subscription;
import bravimex.hub.persistence.ApplicationOpenHelper;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/** The library as the account, purchase and distribution tests use it. */
public abstract class AccountTestBase extends AppTestBase {

    /**
     * ORMLite's OpenHelperManager keeps the database helper (which counts its instances), and the
     * model and operation classes their DAO, in static fields, which Robolectric keeps from test
     * to test: without this a test would see the database of the one before.
     */
    @After
    public void forgetDatabase() throws Exception {
        OpenHelperManager.setHelper(null);
        Field count = ApplicationOpenHelper.class.getDeclaredField("_instanceCount");
        count.setAccessible(true);
        ((AtomicInteger) count.get(null)).set(0);
        for (Class<?> type : new Class<?>[] { Folio.class, Article.class, OtherFolioPart.class, Section.class,
                Subscription.class, FolioDownload.class, FolioUpdate.class, FolioArchive.class,
                SectionDownload.class, SectionUpdate.class }) {
            Field dao = type.getDeclaredField("_dao");
            dao.setAccessible(true);
            dao.set(null, null);
        }
    }

    /** Starts the library on Wi-Fi and waits for its first refresh to end. */
    protected static LibraryActivity startLibrary() throws Exception {
        useWifi();
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        final LibraryModel model = get(LibraryModel.class);
        assertTrue("library not refreshed", waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !model.getFolios().isEmpty() && model.getCurrentStateChangingOperation() == null;
            }
        }, 10000));
        return activity;
    }

    /** Runs the main looper until the operation is done and its owner has let it go; returns its state. */
    protected static OperationState finish(final Operation<?> operation) throws Exception {
        assertNotNull("operation not started", operation);
        assertTrue("operation still running", waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return operation.isDone() && get(LibraryModel.class).getCurrentStateChangingOperation() != operation;
            }
        }, 10000));
        return operation.getState();
    }
}
