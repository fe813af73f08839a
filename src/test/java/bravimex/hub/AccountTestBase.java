package bravimex.hub;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import bravimex.hub.library.model.LibraryModel;
import bravimex.hub.library.operation.Operation;
import bravimex.hub.library.operation.OperationState;
import bravimex.hub.model.Folio;
import bravimex.hub.model.PropertyChange;
import bravimex.hub.signal.Signal;

import android.app.AlertDialog;


import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

/** The library as the account, purchase and distribution tests use it. */
public abstract class AccountTestBase extends AppTestBase {

    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();

    private final List<Operation<?>> _started = new CopyOnWriteArrayList<Operation<?>>();

    /** Signals hold their handlers weakly: this field keeps it. */
    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _watcher = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<LibraryModel>> changes) {
            for (PropertyChange<LibraryModel> change : changes) {
                if (change.getNewValue() instanceof Operation) {
                    _started.add((Operation<?>) change.getNewValue());
                }
            }
        }
    };

    /** The app's library model, watched for the state-changing operations it starts. */
    protected LibraryModel model() {
        LibraryModel model = get(LibraryModel.class);
        model.getChangedSignal().add(_watcher);
        return model;
    }

    /** The last state-changing operation of this type that the model started, or null. */
    protected <T extends Operation<?>> T started(Class<T> type) {
        T last = null;
        for (Operation<?> operation : _started) {
            if (type.isInstance(operation)) {
                last = type.cast(operation);
            }
        }
        return last;
    }

    /** Starts the library on Wi-Fi and waits for its first refresh to end. */
    protected LibraryActivity startLibrary() throws Exception {
        useWifi();
        final LibraryModel model = model();
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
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
                Object owner = operation.getOwner();
                Operation<?> current = owner instanceof LibraryModel ? ((LibraryModel) owner).getCurrentStateChangingOperation()
                    : owner instanceof Folio ? ((Folio) owner).getCurrentStateChangingOperation() : null;
                return operation.isDone() && current != operation;
            }
        }, 10000));
        return operation.getState();
    }

    /** Fails with the operation's own error unless it completes. */
    protected static void assertCompletes(Operation<?> operation) throws Exception {
        OperationState state = finish(operation);
        if (state != OperationState.COMPLETED) {
            throw new AssertionError(operation + " " + state, operation.getThrowable());
        }
    }

    /** A copy of the server's data folder, for a test that changes what the server holds. */
    protected File copyOfData() throws Exception {
        Path from = new File("stubs/data").toPath();
        Path to = _temp.getRoot().toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
        return to.toFile();
    }

    /** Waits for an alert with this message. */
    protected static boolean alerted(final String message) throws Exception {
        return waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && message.equals(String.valueOf(Shadows.shadowOf(dialog).getMessage()));
            }
        }, 5000);
    }
}
