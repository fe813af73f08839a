/*
 * Starts folio downloads the way the reader does, by clicking the CoverView whose state label
 * reads an action. The LocalServer serves a per-test copy of stubs/data, so tests may rewrite
 * files under it. Many tests hook a Runnable onto the folio's isViewable change through
 * whenViewable, to pause, cancel, stop the server, start another download or change a file at the
 * moment the first article is in. Results are read from operation states, from the folio and its
 * articles, from files on disk, from the foliodownload and sectiondownload tables, from the
 * server's recorded requests and from the latest alert dialog.
 */
package bravimex.hub.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bravimex.hub.AppTestBase;
import bravimex.hub.LibraryActivity;
import bravimex.hub.R;
import bravimex.hub.ViewerException;
import bravimex.hub.ViewerExceptionCode;
import bravimex.hub.folioview.FolioActivity;
import bravimex.hub.library.CoverView;
import bravimex.hub.library.model.LibraryModel;
import bravimex.hub.library.operation.exceptions.SectionDownloadException;
import bravimex.hub.model.Article;
import bravimex.hub.model.Folio;
import bravimex.hub.model.PropertyChange;
import bravimex.hub.signal.Signal;
import bravimex.hub.utils.concurrent.BackgroundExecutor;
import bravimex.stub.server.LocalServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;

/**
 * A folio downloads from the library screen, as a tap on its cover starts it: sections, parts,
 * md5, unzip, progress; pause, resume, cancel; resume after the app restarts; the md5 and network
 * failures that the user is told of.
 */
public class FolioDownloadTest extends AppTestBase {

    /**
     * A fresh folder for each test, removed afterwards, so changes to the server's data stay
     * within one test.
     */
    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();

    /**
     * The per-test copy of the server's data; changeOnServer and the big-part test write into it.
     */
    private File _data;
    private LibraryActivity _activity;
    /**
     * The sample-free folio as the model first lists it. After restartApp one test fetches a new
     * Folio object instead.
     */
    private Folio _folio;
    /** Signals hold their handlers weakly; these keep the test's. */
    private final List<Object> _handlers = new ArrayList<Object>();

    @Before
    public void openLibrary() throws Exception {
        useWifi();
        useStorage();
        // The server is started on the copy and not on stubs/data, so tests can change files
        // without touching the originals.
        _data = copyOfData();
        LocalServer.start(SERVER_PORT, _data);
        _activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        // folio() waits until the library lists this id, so the first folio list has arrived
        // before each test starts.
        _folio = folio("sample-free");
    }

    /**
     * The Download tap fetches every part, unzips it, and leaves the folio installed and
     * viewable; then the View tap opens it in the reader.
     */
    @Test
    public void freeFolioDownloadsFromItsCover() throws Exception {
        assertTrue(_folio.canDownload());
        tap(R.string.cover_action_download);
        // The operation is read straight after the tap, with no wait, so the click must set it at
        // once.
        Operation<?> download = _folio.getCurrentStateChangingOperation();
        assertTrue(download instanceof FolioDownload);

        waitState(download, OperationState.COMPLETED);
        assertTrue(_folio.isInstalled());
        assertTrue(_folio.isViewable());
        assertEquals(2, _folio.getArticles().size());
        for (Article article : _folio.getArticles()) {
            assertTrue(article.isInstalled());
            assertTrue(new File(article.getRoot(), "Folio.xml").isFile());
            assertTrue(new File(article.getRoot(), "page.png").isFile());
        }
        FolioDownloadProgress progress = ((FolioDownload) download).getProgress();
        assertEquals(FolioDownloadProgress.State.COMPLETED, progress.getState());
        // Bytes downloaded must equal the folio's download size exactly, so no part is missed or
        // counted twice.
        assertEquals(_folio.getDownloadSize(), progress.getBytesDownloaded());
        // The server records one downloadComplete report for the finished download.
        assertEquals(1, LocalServer.recorded("downloadComplete").size());

        tap(R.string.cover_action_view);
        // peek leaves the intent in place, so getNextStartedActivity below can take it.
        assertTrue(waitFor(() -> Shadows.shadowOf(_activity).peekNextStartedActivity() != null, 5000));
        Intent open = Shadows.shadowOf(_activity).getNextStartedActivity();
        assertEquals(FolioActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("sample-free", open.getStringExtra("folioId"));
    }

    /** A download paused once its first article is in leaves the folio viewable; Resume finishes it. */
    @Test
    public void pausedDownloadResumesFromItsCover() throws Exception {
        // The hook is set before the tap, so the pause runs on the thread that marks the folio
        // viewable, right after the first article installs.
        whenViewable(new Runnable() {
            @Override
            public void run() {
                _folio.getCurrentStateChangingOperation().pause();
            }
        });
        tap(R.string.cover_action_download);
        final Operation<?> download = _folio.getCurrentStateChangingOperation();
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return download.isPaused();
            }
        }, 10000));
        // The first article alone makes the folio viewable but not installed; the second waits for
        // Resume.
        assertTrue(_folio.isViewable());
        assertFalse(_folio.isInstalled());
        assertTrue(_folio.getArticles().get(0).isInstalled());
        assertFalse(_folio.getArticles().get(1).isInstalled());

        tap(R.string.cover_action_resume);
        waitState(download, OperationState.COMPLETED);
        assertTrue(_folio.isInstalled());
        assertTrue(_folio.getArticles().get(1).isInstalled());
    }

    /** A cancelled download takes back what it installed and leaves the folio to download again. */
    @Test
    public void cancelledDownloadLeavesTheFolioAsBefore() throws Exception {
        // The anonymous Runnable can only write through a final reference, so an array holds the
        // first article's root for the check after cancel.
        final File[] coverRoot = new File[1];
        whenViewable(new Runnable() {
            @Override
            public void run() {
                coverRoot[0] = _folio.getArticles().get(0).getRoot();
                _folio.getCurrentStateChangingOperation().cancel();
            }
        });
        tap(R.string.cover_action_download);
        final Operation<?> download = _folio.getCurrentStateChangingOperation();
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The folio's operation is cleared once the cancel has finished, which is when
                // what it installed should be gone.
                return _folio.getCurrentStateChangingOperation() == null;
            }
        }, 10000));

        assertEquals(OperationState.CANCELLED, download.getState());
        assertFalse(_folio.isViewable());
        assertFalse(_folio.isInstalled());
        assertFalse(_folio.getArticles().get(0).isInstalled());
        // The root captured before the cancel must be gone from disk, not just marked as not
        // installed.
        assertFalse(coverRoot[0].exists());
        assertTrue(_folio.canDownload());
        // The stored row may be deleted after the operation clears, so it is polled for up to 2000
        // ms.
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return stateOf("foliodownload", download.getId()) == null;
            }
        }, 2000));
        // cover() fails its assertion unless some cover offers Download again.
        cover(R.string.cover_action_download);
    }

    /**
     * A download cut off halfway through a part, as when the app's process dies, and the app
     * started anew on the same database: the download comes back from its row, paused, and Resume
     * asks the server only for the rest of that part (Range), leaving the installed part as it is.
     */
    @Test
    public void downloadCutOffResumesAfterTheAppRestarts() throws Exception {
        // A 200000-byte part, random but seeded with 1 so every run gets the same bytes, large
        // enough to stop the download partway through it. It is written into the story's part
        // folder before the tap.
        byte[] big = new byte[200000];
        new Random(1).nextBytes(big);
        Files.write(new File(_data, "folios/sample-free/parts/story/big.bin").toPath(), big);
        tap(R.string.cover_action_download);
        final FolioDownload download = (FolioDownload) _folio.getCurrentStateChangingOperation();
        final CountDownLatch cutOff = new CountDownLatch(1);
        // Cuts off only while the second article is in flight: past the first article's size by
        // more than 50000 bytes and short of the total. For example, with a 2000-byte first
        // article the cut comes once more than 52000 bytes are counted.
        Signal.Handler<Operation<FolioDownloadProgress>> halfway = new Signal.Handler<Operation<FolioDownloadProgress>>() {
            @Override
            public void onDispatch(Operation<FolioDownloadProgress> operation) {
                List<Article> articles = _folio.getArticles();
                long done = operation.getProgress().getBytesDownloaded();
                if (articles.size() == 2 && done > articles.get(0).getDownloadSize() + 50000 && done < _folio.getDownloadSize()) {
                    // The download's thread stops here for good, as if its process had died.
                    cutOff.countDown();
                    try {
                        // Nothing counts this latch down, so the await blocks for good; if the
                        // thread is interrupted, the flag is set again.
                        new CountDownLatch(1).await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        };
        _handlers.add(halfway);
        download.getProgressSignal().add(halfway);
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Waits until the thread is stuck and both stored rows still read ACTIVE, so the
                // restart finds a download that never recorded its own stop. The section table is
                // queried without an id.
                return cutOff.getCount() == 0 && "ACTIVE".equals(stateOf("foliodownload", download.getId()))
                        && "ACTIVE".equals(stateOf("sectiondownload", null));
            }
        }, 10000));
        // Folio.xml's modification time is kept to prove that the resumed download does not
        // rewrite the first article.
        File cover = new File(_folio.getArticles().get(0).getRoot(), "Folio.xml");
        long coverWritten = cover.lastModified();

        // The old download thread stays blocked while a new app and activity load the library
        // again.
        restartApp();
        _activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        Folio folio = folio("sample-free");
        assertNotSame(_folio, folio);
        // The download comes back from its stored row with the same id and in state PAUSED, though
        // the row read ACTIVE.
        Operation<?> restored = folio.getCurrentStateChangingOperation();
        assertTrue(restored instanceof FolioDownload);
        assertEquals(download.getId(), restored.getId());
        assertEquals(OperationState.PAUSED, restored.getState());
        Article story = folio.getArticles().get(1);
        // The partial part is the single cache file whose name starts with the story's local
        // storage id. It must be neither empty nor complete, since Resume continues from it.
        File[] partial = app().getCacheDir().listFiles((dir, name) -> name.startsWith(story.getLocalStorageId()));
        assertEquals(1, partial.length);
        assertTrue(partial[0].length() > 0 && partial[0].length() < story.getDownloadSize());

        tap(R.string.cover_action_resume);
        waitState(restored, OperationState.COMPLETED);
        assertTrue(folio.isInstalled());
        assertTrue(story.isInstalled());
        // Byte-for-byte equality with the random data shows the rest of the part was joined to the
        // partial file correctly.
        assertTrue(Arrays.equals(big, Files.readAllBytes(new File(story.getRoot(), "big.bin").toPath())));
        // An unchanged timestamp shows the installed first article was left as it was.
        assertEquals(coverWritten, cover.lastModified());
    }

    /** A part whose bytes don't match the manifest's md5 is not installed, and the user is told. */
    @Test
    public void damagedPartFailsWithTheMd5Message() throws Exception {
        // The server changes the story's part after it sent the manifest with the part's md5.
        whenViewable(new Runnable() {
            @Override
            public void run() {
                changeOnServer("parts/story/page.png", "new page");
            }
        });
        tap(R.string.cover_action_download);
        Operation<?> download = _folio.getCurrentStateChangingOperation();

        // The failure must carry INVALID_MD5, and the alert must show the md5 message.
        waitFailed(download, ViewerExceptionCode.INVALID_MD5, R.string.error_invalid_md5);
        assertFalse(_folio.isInstalled());
        assertFalse(_folio.getArticles().get(1).isInstalled());
        // The first article, fetched before the change, stays installed after the failure.
        assertTrue(_folio.getArticles().get(0).isInstalled());
    }

    /**
     * The network gone before the download starts, then the server lost halfway: each time the
     * download stops with the network message, and Resume carries on once the network is back.
     */
    @Test
    public void lostNetworkStopsTheDownloadUntilResumed() throws Exception {
        // With no network at all, the first attempt fails before anything is fetched.
        useNoNetwork();
        tap(R.string.cover_action_download);
        Operation<?> download = _folio.getCurrentStateChangingOperation();
        waitFailed(download, ViewerExceptionCode.NETWORK_UNAVAILABLE, R.string.error_network_unavailable);

        useWifi();
        // With the network back, the server is stopped once the first article is in, so the second
        // article's section fails midway.
        whenViewable(new Runnable() {
            @Override
            public void run() {
                LocalServer.stop();
            }
        });
        // Clears the earlier alert, because waitFailed would otherwise pass on the first failure's
        // dialog.
        ShadowAlertDialog.reset();
        tap(R.string.cover_action_resume);
        waitFailed(download, ViewerExceptionCode.NETWORK_UNAVAILABLE, R.string.error_network_unavailable);
        // This time the cause is a SectionDownloadException, and it still reports
        // NETWORK_UNAVAILABLE.
        assertTrue(download.getThrowable() instanceof SectionDownloadException);
        assertTrue(_folio.isViewable());
        assertFalse(_folio.isInstalled());

        // The same port and data, so the resumed download reaches the same files.
        LocalServer.start(SERVER_PORT, _data);
        tap(R.string.cover_action_resume);
        waitState(download, OperationState.COMPLETED);
        assertTrue(_folio.isInstalled());
    }

    /**
     * One download runs at a time: a download started while another runs goes first, the other
     * waits paused and resumes when it is done. An entitled folio downloads as a free one does.
     */
    @Test
    public void newestDownloadRunsFirstThenTheOtherResumes() throws Exception {
        final Folio paid = folio("sample-paid");
        assertFalse(paid.canDownload());
        // Sign-in is started only once no library operation is running. entitle is given the
        // server's data copy beforehand.
        libraryIdle();
        entitle(_data);
        SignIn signIn = get(LibraryModel.class).signIn("reader@example.com", "secret");
        waitState(signIn, OperationState.COMPLETED);
        libraryIdle();
        get(LibraryModel.class).update();
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return paid.canDownload();
            }
        }, 5000));

        final List<String> events = new ArrayList<String>();
        final OperationFactory factory = get(OperationFactory.class);
        // Both downloads come from the factory and are started by hand, so the test holds the
        // references that the handler compares against.
        final FolioDownload first = factory.createFolioDownload(_folio);
        final FolioDownload second = factory.createFolioDownload(paid);
        // The paid download is started once the free one's first article is in, so it arrives
        // while the free one runs.
        whenViewable(new Runnable() {
            @Override
            public void run() {
                try {
                    second.start(get(BackgroundExecutor.class));
                } catch (Operation.DoubleStartException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        // Records each state change as free or paid plus the new state. The order of these entries
        // is what checks the queueing.
        Signal.Handler<Operation<FolioDownloadProgress>> record = new Signal.Handler<Operation<FolioDownloadProgress>>() {
            @Override
            public void onDispatch(Operation<FolioDownloadProgress> operation) {
                events.add((operation == first ? "free " : "paid ") + operation.getState());
            }
        };
        _handlers.add(record);
        first.getStateChangeSignal().add(record);
        second.getStateChangeSignal().add(record);
        first.start(get(BackgroundExecutor.class));

        waitState(first, OperationState.COMPLETED);
        waitState(second, OperationState.COMPLETED);
        assertTrue(paid.isInstalled());
        // indexOf gives -1 for a missing entry, so the first check also requires the free download
        // to have paused. The paid download must then complete before the free one does.
        assertTrue(events.toString(), events.indexOf("free PAUSED") >= 0
                && events.indexOf("free PAUSED") < events.indexOf("paid COMPLETED")
                && events.indexOf("paid COMPLETED") < events.indexOf("free COMPLETED"));
    }

    /** A part changed on the server under a new folio version is fetched again by an update, its progress within 0..100%. */
    @Test
    public void updateFetchesWhatChangedOnTheServer() throws Exception {
        tap(R.string.cover_action_download);
        waitState(_folio.getCurrentStateChangingOperation(), OperationState.COMPLETED);
        File story = new File(_folio.getArticles().get(1).getRoot(), "page.png");
        // The installed page must differ from the new content first, or the later equality would
        // prove nothing.
        assertFalse(new String(Files.readAllBytes(story.toPath()), "UTF-8").equals("new page"));

        changeOnServer("parts/story/page.png", "new page");
        // Raising serverVersion from 1 to 2 in the served folio.properties is what offers the
        // update, which the version check below expects.
        changeOnServer("folio.properties", new String(Files.readAllBytes(
                new File(_data, "folios/sample-free/folio.properties").toPath()), "UTF-8").replace("serverVersion=1", "serverVersion=2"));
        // Any running library operation must end before update is called.
        libraryIdle();
        get(LibraryModel.class).update();
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return _folio.canUpdate();
            }
        }, 5000));

        FolioUpdate update = get(OperationFactory.class).createFolioUpdate(_folio);
        List<Long> percents = new CopyOnWriteArrayList<Long>();
        Signal.Handler<Operation<FolioDownloadProgress>> progress = operation -> percents.add(
                operation.getProgress().getBytesDownloaded() * 100 / operation.getProgress().getTotalBytes());
        _handlers.add(progress);
        update.getProgressSignal().add(progress);
        update.start(get(BackgroundExecutor.class));
        waitState(update, OperationState.COMPLETED);
        assertTrue(percents.toString(), Collections.min(percents) >= 0 && Collections.max(percents) <= 100
                && percents.get(percents.size() - 1) == 100);
        assertEquals("new page", new String(Files.readAllBytes(story.toPath()), "UTF-8"));
        // The installed version follows the raised server version.
        assertEquals(2, _folio.getInstalledVersion());
        assertFalse(_folio.canUpdate());
        assertTrue(_folio.isInstalled());
        assertTrue(_folio.isViewable());
    }

    /** Archiving removes the folio's content, and the folio can be downloaded again. */
    @Test
    public void archivedFolioCanBeDownloadedAgain() throws Exception {
        tap(R.string.cover_action_download);
        waitState(_folio.getCurrentStateChangingOperation(), OperationState.COMPLETED);
        File cover = _folio.getArticles().get(0).getRoot();
        assertTrue(cover.exists());

        // The archive is created by the factory and started directly, not through the screen.
        FolioArchive archive = get(OperationFactory.class).createFolioArchive(_folio);
        archive.start(get(BackgroundExecutor.class));
        waitState(archive, OperationState.COMPLETED);
        // Archiving must delete the first article's root from disk.
        assertFalse(cover.exists());
        assertFalse(_folio.isInstalled());
        assertFalse(_folio.isViewable());
        assertFalse(_folio.getArticles().get(0).isInstalled());
        assertTrue(_folio.canDownload());

        tap(R.string.cover_action_download);
        waitState(_folio.getCurrentStateChangingOperation(), OperationState.COMPLETED);
        assertTrue(_folio.isInstalled());
        assertTrue(new File(_folio.getArticles().get(0).getRoot(), "Folio.xml").isFile());
    }

    // ------------------------------------------------------------------

    private Folio folio(final String id) throws Exception {
        // Polls for up to 5000 ms until the library lists the id. The Folio returned is the
        // model's object, which the tests then read as downloads change it.
        final LibraryModel library = get(LibraryModel.class);
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return library.getFolios().containsKey(id);
            }
        }, 5000));
        return library.getFolios().get(id);
    }

    /** Waits for the library's running update, if any, to end: only then does it take another. */
    private static void libraryIdle() throws Exception {
        final LibraryModel library = get(LibraryModel.class);
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return library.getCurrentStateChangingOperation() == null;
            }
        }, 5000));
    }

    /** Runs the action on the thread that makes the folio viewable: when its first article is in. */
    private void whenViewable(final Runnable action) {
        Signal.Handler<List<PropertyChange<Folio>>> handler = new Signal.Handler<List<PropertyChange<Folio>>>() {
            @Override
            public void onDispatch(List<PropertyChange<Folio>> changes) {
                for (PropertyChange<Folio> change : changes) {
                    // Acts only on a change of isViewable to TRUE. The handler stays registered,
                    // so the action runs again whenever the folio becomes viewable once more.
                    if ("isViewable".equals(change.getPropertyName()) && Boolean.TRUE.equals(change.getNewValue())) {
                        action.run();
                    }
                }
            }
        };
        _handlers.add(handler);
        _folio.getChangedSignal().add(handler);
    }

    /** Taps the library's cover that offers the given action. */
    private void tap(final int action) throws Exception {
        cover(action).performClick();
    }

    private CoverView cover(final int action) throws Exception {
        // The label is the text of the action's string resource, as the cover shows it.
        final String label = _activity.getString(action);
        final CoverView[] found = new CoverView[1];
        // Polls for up to 5000 ms, since labels change as operations move; a failure names the
        // label that no cover showed.
        assertTrue("no cover offers " + label, waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                found[0] = find(_activity.getWindow().getDecorView(), label);
                return found[0] != null;
            }
        }, 5000));
        return found[0];
    }

    private static CoverView find(View view, String label) {
        if (view instanceof CoverView) {
            TextView state = (TextView) view.findViewById(R.id.cover_state);
            // A CoverView ends the search down its branch. A hidden state label never matches, and
            // contentEquals compares the text character by character.
            return state.getVisibility() == View.VISIBLE && label.contentEquals(state.getText()) ? (CoverView) view : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CoverView cover = find(((ViewGroup) view).getChildAt(i), label);
                if (cover != null) {
                    return cover;
                }
            }
        }
        return null;
    }

    private static void waitState(final Operation<?> operation, final OperationState state) throws Exception {
        // waitFor's result is ignored; the assertEquals after it fails with the expected and
        // actual states when the timeout passed.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return operation.getState() == state;
            }
        }, 10000);
        assertEquals(state, operation.getState());
    }

    /** Waits for the failure and checks its code and the alert the library shows for it. */
    private void waitFailed(final Operation<?> operation, ViewerExceptionCode code, int message) throws Exception {
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Needs both the FAILED state and some alert. The alert may be an earlier one
                // unless ShadowAlertDialog was reset first, as the network test does.
                return operation.getState() == OperationState.FAILED && ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        }, 10000));
        // The cast requires the throwable to be a ViewerException or a subclass of it; any other
        // throwable ends the test with a ClassCastException.
        assertEquals(code, ((ViewerException) operation.getThrowable()).getErrorCode());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(_activity.getString(message), Shadows.shadowOf(alert).getMessage().toString());
    }

    /** The operation row's state as stored; the table's only row when id is null. */
    private static String stateOf(String table, String id) throws Exception {
        // Without an id the query has no WHERE clause and only its first row is read, as in
        // stateOf("sectiondownload", null).
        String sql = "SELECT state FROM " + table + (id == null ? "" : " WHERE id = ?");
        List<String[]> rows = FolioDownload.getDao().queryRaw(sql, id == null ? new String[0] : new String[] { id }).getResults();
        // No rows, as after a row is deleted, gives null.
        return rows.isEmpty() ? null : rows.get(0)[0];
    }

    /** Changes a file of the free folio on the server, newer than anything it served. */
    private void changeOnServer(String path, String content) {
        File file = new File(_data, "folios/sample-free/" + path);
        try {
            Files.write(file.toPath(), content.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Dated 60000 ms ahead, so its modification time is later than anything the server served,
        // even within the same second.
        file.setLastModified(System.currentTimeMillis() + 60000);
    }

    /** A copy of the server's data that a test may change. */
    private File copyOfData() throws Exception {
        final Path from = new File("stubs/data").toPath();
        final Path to = _temp.newFolder("data").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk also yields the root and its directories; only regular files are copied,
            // their parent folders made on the way, and COPY_ATTRIBUTES keeps their times.
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (!Files.isDirectory(file)) {
                    Files.createDirectories(target.getParent());
                    Files.copy(file, target, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
        return to.toFile();
    }
}
