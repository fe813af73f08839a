package bravimex.hub.folioview;

import bravimex.hub.MainApplication;
import bravimex.hub.R;
import bravimex.hub.content.ContentFactory;
import bravimex.hub.content.MediaPlaybackManager;
import bravimex.hub.content.RendererFactory;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.foliomodel.SupportedOrientations;
import bravimex.hub.foliomodel.parser.FolioReaderException;
import bravimex.hub.foliomodel.parser.FolioXmlReader;
import bravimex.hub.folioview.controller.FolioViewController;
import bravimex.hub.folioview.controller.HudViewController;
import bravimex.hub.folioview.controller.NavigationController;
import bravimex.hub.folioview.controller.ViewControllerFactory;
import bravimex.hub.folioview.gesture.FolioViewGestureDetector;
import bravimex.hub.folioview.gesture.FolioViewGestureListener;
import bravimex.hub.folioview.model.FolioViewModel;
import bravimex.hub.folioview.view.FolioDrawerLayout;
import bravimex.hub.image.BitmapFactory;
import bravimex.hub.image.BitmapPool;
import bravimex.hub.library.model.LibraryModel;
import bravimex.hub.library.operation.FolioParse;
import bravimex.hub.library.operation.Operation;
import bravimex.hub.library.operation.OperationFactory;
import bravimex.hub.model.Article;
import bravimex.hub.model.ContentImpl;
import bravimex.hub.model.Folio;
import bravimex.hub.model.Orientation;
import bravimex.hub.model.ScrollPosition;
import bravimex.hub.pdf.PdfManager;
import bravimex.hub.persistence.PersistenceManager;
import bravimex.hub.signal.Signal;
import bravimex.hub.utils.DeviceUtils;
import bravimex.hub.utils.DpsActivity;
import bravimex.hub.utils.ModificationKey;
import bravimex.hub.utils.StorageLocation;
import bravimex.hub.utils.StorageUtils;
import bravimex.hub.utils.concurrent.BackgroundExecutor;
import bravimex.hub.utils.concurrent.ThreadUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.sql.SQLException;

import javax.inject.Inject;

/**
 * The FolioActivity class is responsible for getting the right FolioViewController in use based on the currently
 * running folio.
 */
public class FolioActivity extends DpsActivity {

    // The file://<path> URI scheme string.
    private static final String URI_SCHEME = "file";

    @Inject
    PersistenceManager _persistenceManager;
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    NavigationController _navigationController;
    @Inject
    ContentFactory _contentFactory;
    @Inject
    FolioXmlReader _folioXmlReader;
    @Inject
    ViewControllerFactory _controllerFactory;
    @Inject
    LibraryModel _libraryModel;
    @Inject
    OperationFactory _operationFactory;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    FolioViewModel _viewModel;
    @Inject
    RendererFactory _rendererFactory;
    @Inject
    BitmapFactory _bitmapFactory;
    @Inject
    BitmapPool _bitmapPool;
    @Inject
    PdfManager _pdfManager;
    @Inject
    MediaPlaybackManager _mediaPlaybackManager;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    StorageUtils _storageUtils;
    @Inject
    FolioViewGestureDetector _gestureDetector;
    @Inject
    FolioViewGestureListener _gestureListener;

    /**
     * Guards _folioParseOperation. The field is written on the UI thread in onCreate and
     * onDestroy, and cleared by the parse handler on whichever thread dispatches the work-done
     * signal.
     */
    private final Object _folioParseOperationLock = new Object();
    private FolioParse _folioParseOperation;

    private FolioViewController _folioViewController;
    private HudViewController _hudController;
    /**
     * Runs when a parse finishes. It clears the stored operation under the lock, so onDestroy will
     * not cancel a parse that has already completed. A failed parse then ends the activity.
     */
    private final Signal.Handler<Operation<FolioParse.Progress>> _folioParseHandler = new Signal.Handler<Operation<FolioParse.Progress>>() {
        @Override
        public void onDispatch(Operation<FolioParse.Progress> parseOperation) {
            // Allow the _folioParseOperation to be garbage collected and nil the reference on the controller
            String parseOperationFolioId = null;
            // The id is read before the field is cleared, because only the dispatched
            // parseOperation is left after this block.
            synchronized (_folioParseOperationLock) {
                if (null != _folioParseOperation) {
                    parseOperationFolioId = _folioParseOperation.getFolioId();
                }
                _folioParseOperation = null;
            }

            DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Lazy parse of %s completed!",
                    (null != parseOperationFolioId ? parseOperationFolioId : "<unknown>"));

            // Report a failed parse.
            Throwable t = parseOperation.getThrowable();
            // A null throwable means the parse succeeded. Any throwable leads to a toast and
            // finish() through postParseError.
            if (null != t) {
                postParseError(t);
            }
        }
    };
    private MenuItem _backButton = null;
    private boolean _activityNeedsRotation = false;
    private FolioDrawerLayout _contentView = null;
    /**
     * Dispatched when the navigation controller saves a new reading position. The menu item is
     * changed on the UI thread. _backButton stays null until onCreateOptionsMenu runs, so a signal
     * that arrives earlier is ignored.
     */
    private final Signal.Handler<Void> _backStackSavedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void signal) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A reading position was saved, so make the back button visible.
                    if (null != _backButton && !_backButton.isVisible()) {
                        _backButton.setVisible(true);
                    }
                }
            });
        }
    };
    /**
     * Counterpart of the saved-position handler. It hides the back button once the stack of
     * reading positions is empty, and restarts the HUD timer.
     */
    private final Signal.Handler<Void> _navigatedBackHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void signal) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Hide the back button once there is no previous reading position left.
                    if (null != _backButton && !_navigationController.canGoToPreviousReadingPosition()) {
                        _backButton.setVisible(false);
                    }
                    // Reset the HUD timer.
                    _hudController.startHudTimer();
                }
            });
        }
    };

    /**
     * Created in onCreate only after a folio has been validated. It stays null if onCreate returns
     * early.
     */
    private Signal.Handler<Void> _storageChangedHandler = null;

    /**
     * Injects the dependencies as soon as the activity is constructed, so they are available before
     * super.onCreate() runs.
     */
    public FolioActivity() {
        // Injecting in the constructor makes every @Inject field usable from the first lifecycle
        // callback, including DpsActivity's onCreate.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle extras = this.getIntent().getExtras();
        // validate the action arguments
        Folio folio = getFolioFromExtras(extras);
        // Null covers missing extras, an id unknown to the library model, and a manifest that
        // could not be opened or parsed.
        if ((null == folio) || !folio.isViewable()) {
            // Something's wrong, so just end this activity right now.
            DpsLog.e(DpsLogCategory.FOLIO_VIEW, "Failed to load a folio from the Activity extras");
            finish();
            return;
        }

        // We really need to set the folio here, so we can use elsewhere
        _viewModel.setCurrentFolio(folio);

        // Leaves the folio view when the folio's volume is gone (null location) or can no longer
        // be written.
        _storageChangedHandler = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void signal) {
                // if the volume was removed, leave the folio view
                Folio currentFolio = _viewModel.getCurrentFolio();
                if (null != currentFolio) {
                    StorageLocation storageLocation = _storageUtils.getLocation(currentFolio.getVolumeId());
                    if (null == storageLocation || !storageLocation.canWrite()) {
                        DpsLog.e(DpsLogCategory.FOLIO_VIEW, "Storage location removed");

                        finish();
                    }
                }
            }
        };
        _storageUtils.getStorageChangedSignal().add(_storageChangedHandler);

        // NOTE: The controller manages the view as well
        _hudController = _controllerFactory.createHudViewController(this, folio);
        _hudController.hideHud();

        // NONE ends the activity with the unsupported-folio toast, before any controller or parse
        // is created.
        SupportedOrientations orientationToRequest = _viewModel.getOrientationToRequest();
        if (orientationToRequest == SupportedOrientations.NONE) {
            DpsLog.toast(DpsLogCategory.FOLIO_VIEW, this.getString(R.string.unsupported_folio));
            finish();
            return;
        }
        // _activityNeedsRotation becomes true only when the folio is locked to one orientation and
        // the device is held in the other. For a folio that allows both orientations it stays
        // false.
        Orientation currentOrientation = _deviceUtils.getCurrentOrientation();
        if (orientationToRequest == SupportedOrientations.PORTRAIT_ONLY) {
            _activityNeedsRotation = currentOrientation == Orientation.LANDSCAPE;
        } else if (orientationToRequest == SupportedOrientations.LANDSCAPE_ONLY) {
            _activityNeedsRotation = currentOrientation == Orientation.PORTRAIT;
        }
        _deviceUtils.setRequestedOrientation(this, orientationToRequest, true);

        // Delay creating FolioViewController if device orientation and folio configuration do not match.
        // this will avoid unnecessary resource allocations which causes waste of resources.
        if (!_activityNeedsRotation) {
            // Set the volume key to stream to Media volume
            setVolumeControlStream(AudioManager.STREAM_MUSIC);

            // Set the current folio in the navigation controller
            _navigationController.setCurrentFolio(folio);
            // Add the back stack signal handlers
            _navigationController.getNewPositionSavedSignal().add(_backStackSavedHandler);
            // onDestroy removes both handlers under the same !_activityNeedsRotation condition, so
            // registration and removal must stay paired.
            _navigationController.getNavigatedBackSignal().add(_navigatedBackHandler);

            // Create the controller for this folio type
            _folioViewController = _controllerFactory.createFolioController(folio, this);
            // We know what we're doing here, cast away!
            _contentView = (FolioDrawerLayout) _folioViewController.getView();
            // The cast relies on the controller's root view being a FolioDrawerLayout. toggleToc
            // opens and closes its left drawer.
            setContentView(_contentView);

            // Store the current device orientation
            _viewModel.setCurrentOrientation(currentOrientation);

            // Give the Gesture Listener the layout
            _gestureListener.setRoot(_contentView);

            // Register the listener for taps that no other view handled.
            _gestureListener.setUnhandledOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                // Receives only taps that no view consumed. It first dismisses the keyboard and
                // the input focus, then toggles the HUD. It returns false when there is no HUD
                // controller.
                @Override
                public boolean onSingleTapConfirmed(MotionEvent event) {
                    // hide the virtual keyboard upon single tap hud change
                    View focus = getCurrentFocus();
                    if (null != focus) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                        // and remove the focus of the current input field.
                        focus.clearFocus();
                    }

                    boolean handled = false;
                    if (null != _hudController) {
                        handled = true;
                        if (_hudController.hudIsVisible()) {
                            _hudController.hideHud();
                        } else {
                            _hudController.showHud();
                        }
                    }
                    return handled;
                }

                @Override
                public boolean onDoubleTapEvent(MotionEvent e) {
                    // This is a no-op
                    return false;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // This is a no-op
                    return false;
                }
            });

            // On a first opening (BEGINNING), a right-bound folio starts at its last article and
            // any other folio at its first. For example, 12 articles with right binding give index
            // 11. Otherwise reading resumes at the saved focus index.
            final int focusIndex;
            String folioId = folio.getId();
            if ((folio.getScrollPosition()).equals(ScrollPosition.BEGINNING)) {
                focusIndex = folio.isRightBinding() ? folio.getArticles().size() - 1 : 0;
            } else {
                focusIndex = folio.getScrollPosition().getFocusIndex();
            }

            // Unconditional cancel and nil existing operation
            synchronized (_folioParseOperationLock) {
                // Cancelling before replacing keeps at most one parse operation per activity.
                if (null != _folioParseOperation) {
                    _folioParseOperation.cancel();
                    _folioParseOperation = null;
                }
                // Schedule a parse operation for this folio
                _folioParseOperation = _operationFactory.createFolioParse(folio, focusIndex);
                // The handler is attached before start, so a parse that finishes at once still
                // reaches it.
                _folioParseOperation.getWorkDoneSignal().addOnce(_folioParseHandler);
                DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Kicking off lazy parse of %s...", folioId);
                try {
                    // Starting inside the lock means the completion handler, which takes the same
                    // lock, cannot clear the field until this block exits.
                    _folioParseOperation.start(_executor);
                } catch (Operation.DoubleStartException e) {
                    // Should never happen, but log it if it does.
                    DpsLog.e(DpsLogCategory.FOLIO_VIEW, e);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the activity starts, we need to go directly to the hud hidden state (because we want the navigation bar
        // hidden). Otherwise, if the hud is visible, it will show the navigation bar when it should be hidden.
        _hudController.hideHud();

        // Covers a device that turned while the activity was not in front. In that case the
        // orientation stored in the view model no longer matches the device.
        if (shouldRecreate()) {
            recreateActivity();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Pass the event to the main activity gesture detector
        return _gestureDetector.onTouchEvent(event);
    }

    /**
     * Get all the information from the action arguments and create a folio object that can be used.
     * 
     * @param extras
     *            The arguments to this action.
     * @return If the arguments are valid, a folio object will be returned, otherwise null.
     */
    private Folio getFolioFromExtras(Bundle extras) {
        // A folio can be named two ways. One is a folioId already known to the library model. The
        // other is a directory (a Uri or a path) whose manifest is parsed here.
        if (null == extras) {
            DpsLog.e(DpsLogCategory.FOLIO_CONTROLLER,
                    "Bundle extras are null. Arguments are required to start the folio activity");
            return null;
        }

        // see if quicker method works
        String folioId = extras.getString("folioId");
        if (null != folioId) {
            // Returns null for an unknown id, which onCreate treats as failure.
            return _libraryModel.getFolios().get(folioId);
        }

        Uri folioDirUri = null;
        // ensure that there is a folio directory specified - lack of a directory is a fatal error.
        Object folioDir = extras.get("folio_dir");
        if (null == folioDir) {
            DpsLog.e(DpsLogCategory.FOLIO_CONTROLLER, "Folio root directory was null");
            return null;
        }

        Object folioScheme = extras.get("folio_scheme");
        if (!(folioScheme instanceof String)) {
            // give a resonable default...
            folioScheme = URI_SCHEME;
        }

        // the root folio xml (a.k.a. manifest) name can be supplied to use a non-standard filename
        // default it to use the standard manifest name
        Object folioManifest = extras.get("folio_manifest");
        if (!(folioManifest instanceof String)) {
            // give a resonable default...
            folioManifest = "Folio.xml";
        }

        if (folioDir instanceof Uri) {
            folioDirUri = (Uri) folioDir;
        } else {
            folioDirUri = Uri.parse((String) folioScheme + "://" + folioDir.toString());
        }

        Uri folioManifestUri = Uri.withAppendedPath(folioDirUri, (String) folioManifest);

        Context context = getApplicationContext();
        try {
            // ContentResolver opens file and content Uris alike, so either scheme works here.
            InputStream is = context.getContentResolver().openInputStream(folioManifestUri);
            Folio newFolio = _folioXmlReader.readTopLevelFolioXml(is, folioDirUri);

            try {
                // The installed, viewable and volume setters need the folio's modification key,
                // which is read from ContentImpl's private field. Any reflection failure is
                // logged, and the method returns null.
                Field field = ContentImpl.class.getDeclaredField("modificationKey");
                field.setAccessible(true);
                // Set the folio installed (right now always internal).
                ModificationKey modificationKey = (ModificationKey) field.get(newFolio);
                newFolio.setInstalled(modificationKey, true);
                newFolio.setViewable(modificationKey, true);
                // StorageUtils looks this volume id up whenever storage changes; if it cannot
                // resolve it, the activity finishes.
                newFolio.setVolumeId(modificationKey, "internal");

                // We have files on storage, so we must be installed.
                for (String partId : newFolio.getPartsMap().keySet()) {
                    newFolio.getPartsMap().get(partId).setInstalled(modificationKey, true);
                }

                return newFolio;
            } catch (Exception e) {
                DpsLog.e(DpsLogCategory.FOLIO_VIEW, e);
            }

        } catch (FolioReaderException e) {
            DpsLog.e(DpsLogCategory.FOLIO_VIEW, e);
        } catch (FileNotFoundException e) {
            DpsLog.e(DpsLogCategory.FOLIO_VIEW, e);
        }
        return null;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Fullscreen is added only when focus returns while the HUD is hidden.
        if (hasFocus && !_hudController.hudIsVisible()) {
            // Go full screen while the hud is hidden.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The folio is captured before the background write, so onDestroy clearing the view model
        // later does not affect the save. A SQLException is only logged.
        final Folio folio = _viewModel.getCurrentFolio();
        if (folio != null) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    DpsLog.d(DpsLogCategory.FOLIO_VIEWMODEL, "Persisting folio model for folio view: id = %s",
                            folio.getId());
                    try {
                        folio.persist();
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e);
                    }
                }
            });
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only release resources when the activity is finishing or changing configuration.
        if (isFinishing() || isChangingConfigurations()) {
            // Unconditional cancel and nil existing operation
            synchronized (_folioParseOperationLock) {
                if (null != _folioParseOperation) {
                    _folioParseOperation.cancel();
                    _folioParseOperation = null;
                }
            }

            // Tear down the controller
            if (null != _folioViewController) {
                _folioViewController.onDestroy();
                _folioViewController = null;
            }

            _rendererFactory.releaseResources();
            _bitmapFactory.releaseResources(false);
            _viewModel.setCurrentFolio(null);
            _viewModel.setCurrentOrientation(null);

            // The back stack signal handlers were only added when no rotation was needed.
            if (!_activityNeedsRotation) {
                // Mirrors the registration condition in onCreate.
                _navigationController.getNewPositionSavedSignal().remove(_backStackSavedHandler);
                _navigationController.getNavigatedBackSignal().remove(_navigatedBackHandler);
            }

            _storageUtils.getStorageChangedSignal().remove(_storageChangedHandler);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // If folio view controller failed to create, there is no need to show any options menu.
        if (null != _folioViewController) {
            // Hide the About menu item.
            getMenuInflater().inflate(R.menu.activity_folio, menu);
            menu.removeItem(R.id.menu_about);
            _backButton = menu.findItem(R.id.menu_back_button);
            // Initial visibility reflects the current back stack. Later changes come from the two
            // signal handlers.
            _backButton.setVisible(_navigationController.canGoToPreviousReadingPosition());
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            _navigationController.gotoLibrary();
            break;

        case R.id.menu_back_button:
            _navigationController.goToLastSavedPosition();
            break;

        case R.id.menu_about:
            showAboutDialog();
            break;

        case R.id.menu_showtoc:
            toggleToc();
            break;

        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onNewIntent()", getClass().getSimpleName(),
                Integer.toHexString(hashCode()));
        Bundle data = intent.getExtras();
        Folio folio = getFolioFromExtras(data);
        // setIntent runs before recreate so that the new onCreate reads the new extras. The folio
        // test compares instances, not ids.
        boolean isResetActivity = null != data && data.getBoolean("isResetActivity", false);
        // && binds tighter than ||, so isResetActivity alone forces a recreate, even when no folio
        // could be loaded.
        if (null != folio && folio != _viewModel.getCurrentFolio() || isResetActivity) {
            setIntent(intent);
            recreate();
        }
    }

    /**
     * Something has gone wrong with the folio so we will post a toast and end this activity.
     * 
     * @param t
     *            The error that occurred.
     */
    private void postParseError(Throwable t) {
        // Folio has error
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DpsLog.toast(DpsLogCategory.FOLIO_VIEW, FolioActivity.this.getString(R.string.unsupported_folio));
                FolioActivity.this.finish();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onConfigurationChanged()", getClass().getSimpleName(),
                Integer.toHexString(hashCode()));
        super.onConfigurationChanged(newConfig);
        if (shouldRecreate()) {
            recreateActivity();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // The menu key toggles the table of contents. Any other key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggleToc();
            handled = true;
        }
        if (!handled) {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    private void toggleToc() {
        if (null != _contentView) {
            if (_contentView.isDrawerOpen(Gravity.LEFT)) {
                _contentView.closeDrawer(Gravity.LEFT);
            } else {
                _contentView.openDrawer(Gravity.LEFT);
            }
        }
        // The HUD is hidden even when there is no content view to toggle.
        _hudController.hideHud();
    }

    /**
     * Shows a dialog with the local storage ids of the current folio and article.
     */
    private void showAboutDialog() {
        Folio currentFolio = _viewModel.getCurrentFolio();
        if (currentFolio != null) {
            String message = "Folio ID: " + currentFolio.getLocalStorageId() + "\n";

            // The shown article is the one at the folio's saved focus index.
            int focusIndex = currentFolio.getScrollPosition().getFocusIndex();
            Article currentArticle = currentFolio.getArticles().get(focusIndex);
            message += "Article ID: " + currentArticle.getLocalStorageId();

            Activity activity = MainApplication.getCurrentActivity();
            if (null != activity) {
                new AlertDialog.Builder(activity).setMessage(message)
                        .setPositiveButton(R.string.ok, null).show();
            } else {
                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show about dialog because the currentActivity is null");
            }
        }
    }

    /**
     * Indicates whether the displayed folio orientation is the same as the device's orientation currently
     * 
     * @return true if both orientations are the same.
     */
    private boolean isDisplayedFolioOrientationMatchDeviceOrientation() {
        Orientation folioOrientation = _viewModel.getCurrentOrientation();
        Orientation deviceOrientation = _deviceUtils.getCurrentOrientation();
        return deviceOrientation == folioOrientation;
    }

    private boolean shouldRecreate() {
        PowerManager powermgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Recreates only when the keyguard is not restricting input, the screen is on, and the
        // device orientation differs from the one stored in onCreate.
        return (!isKeyguardRestrictingInput() && powermgr.isScreenOn() && !isDisplayedFolioOrientationMatchDeviceOrientation());
    }

    private void recreateActivity() {
        // Posting defers recreate() until the current lifecycle callback has returned.
        _threadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                FolioActivity.this.recreate();
            }
        }, 1L, false);
    }

    private boolean isKeyguardRestrictingInput() {
        KeyguardManager km = ((KeyguardManager) MainApplication.getAppContext().getSystemService(
                Context.KEYGUARD_SERVICE));
        return km.inKeyguardRestrictedInputMode();
    }
}
