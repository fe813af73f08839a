/*
 * Shows the library as a grid of covers and keeps it in step with the library model, network state
 * and sign-in state. It listens to signals and starts library updates on resume, on regained
 * connectivity and after sign-in or subscribe operations finish. Before updating an empty library
 * over a metered network, it asks the user for permission. The options menu is trimmed from
 * settings and refreshed when subscription or authentication changes. Signal handlers are
 * registered in onCreate and removed in onDestroy. Views exist only between onCreateView and
 * onDestroyView, and the preview caching strategy only between onStart and onStop. Work that
 * touches views from handlers is posted through the UI-thread runner.
 */
package bravimex.hub;

import bravimex.hub.analytics.TrackerServiceUtils;
import bravimex.hub.auth.AuthenticationProvider;
import bravimex.hub.auth.ISignInHandler;
import bravimex.hub.configuration.SettingsService;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.foliomodel.parser.OverlayType;
import bravimex.hub.image.BitmapFactory;
import bravimex.hub.library.CoverAdapter;
import bravimex.hub.library.CoverGridView;
import bravimex.hub.library.LibraryInfoView;
import bravimex.hub.library.PreviewCachingStrategy;
import bravimex.hub.library.PreviewCachingStrategyFactory;
import bravimex.hub.library.model.LibraryModel;
import bravimex.hub.library.model.LibraryViewModel;
import bravimex.hub.library.operation.LibraryUpdate;
import bravimex.hub.library.operation.Operation;
import bravimex.hub.library.operation.OperationState;
import bravimex.hub.library.operation.SignIn;
import bravimex.hub.library.operation.SignOut;
import bravimex.hub.library.operation.Subscribe;
import bravimex.hub.library.operation.exceptions.DistributionException;
import bravimex.hub.library.operation.exceptions.PurchasingException;
import bravimex.hub.library.preview.FolioPreviewProvider;
import bravimex.hub.library.settings.SettingsActivity;
import bravimex.hub.model.PropertyChange;
import bravimex.hub.placeholder.SdcardBrowserActivity;
import bravimex.hub.purchasing.PurchasingService;
import bravimex.hub.purchasing.PurchasingServiceFactory;
import bravimex.hub.signal.Signal;
import bravimex.hub.utils.AlertUtils;
import bravimex.hub.utils.DeviceUtils;
import bravimex.hub.utils.ExternalIntentHandler;
import bravimex.hub.utils.NetworkUtils;
import bravimex.hub.utils.PdfUtils;
import bravimex.hub.utils.PreferencesService;
import bravimex.hub.utils.UriUtils;
import bravimex.hub.utils.concurrent.BackgroundExecutor;
import bravimex.hub.utils.concurrent.ThreadUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.SearchView;

import com.adobe.widget.ProgressBar;
import com.google.common.base.Strings;

import java.util.List;

import javax.inject.Inject;

/**
 * Also serves as the sign-in handler. signIn starts a model operation and chains a library update
 * onto its removal.
 */
public class NativeLibraryFragment extends Fragment
        implements ISignInHandler {

    private CoverGridView _gridView;
    private ProgressBar _progressBar;
    private LibraryInfoView _libraryInfoView;
    private SearchView _searchView;
    /**
     * Set only in the search branch of onCreateOptionsMenu, and read by setupSearchView and its
     * listeners.
     */
    private MenuItem _searchItem;

    /**
     * Made for the current grid in onStart and dropped in onStop. The same object observes adapter
     * data changes and grid scrolling.
     */
    private PreviewCachingStrategy _cachingStrategy = null;
    @Inject PreviewCachingStrategyFactory _cachingStrategyFactory;

    @Inject LibraryModel _libraryModel;
    @Inject LibraryViewModel _libraryViewModel;
    @Inject ExternalIntentHandler _externalIntentHandler;
    @Inject DeviceUtils _deviceUtils;
    @Inject SettingsService _settingsService;
    @Inject PurchasingServiceFactory _purchasingServiceFactory;
    @Inject FolioPreviewProvider _previewProvider;
    @Inject AuthenticationProvider _authenticationProvider;
    @Inject BackgroundExecutor _executor;
    @Inject NetworkUtils _networkUtils;
    @Inject BitmapFactory _bitmapFactory;
    @Inject ThreadUtils _threadUtils;
    @Inject PreferencesService _preferencesService;
    @Inject TrackerServiceUtils _trackerServiceUtils;
    @Inject AlertUtils _alertUtils;

    /**
     * Reset to true on every onStart and cleared only when a LibraryUpdate completes. While it is
     * true, regained connectivity triggers another update.
     */
    private boolean _libraryUpdateNeeded = true;

    /**
     * Becomes true after the first menu inflation; until then workaroundMenuPrerendering does
     * nothing.
     */
    private boolean _optionsMenuCreated = false;
    private final boolean _folioFilterOn; // When false, the search menu item is removed
    /**
     * Non-null while the metered-data prompt is on screen, so updateLibrary shows at most one.
     * Each dialog button and onDestroyView reset it to null.
     */
    private AlertDialog _meteredAlertDialog = null;

    /**
     * Watches model change batches. When the current state-changing operation becomes an update, a
     * sign-out or a subscribe, it shows the progress bar and arranges for it to be hidden when
     * that operation's work is done.
     */
    private final Signal.Handler<List<PropertyChange<LibraryModel>>>
                                            _libraryChangeHandler =
                                            new Signal.Handler<List<PropertyChange<LibraryModel>>>()
    {
        @Override
        public void onDispatch(List<PropertyChange<LibraryModel>> changes) {
            for (PropertyChange<LibraryModel> change : changes) {
                // Property names are matched as plain strings, so they must equal what the model
                // publishes exactly.
                if (change.getPropertyName().equals("currentStateChangingOperation")) {
                    // The operation is read from the model at dispatch time rather than from the
                    // change entry.
                    Operation operation =
                            _libraryModel.getCurrentStateChangingOperation();

                    // SignIn is not in this list, so signing in shows no progress bar here. Its
                    // follow-up update comes from _signInFinishedHandler instead.
                    if ((operation instanceof LibraryUpdate)
                        || (operation instanceof SignOut)
                        || (operation instanceof Subscribe))
                    {
                        // addOnce detaches the handler after its first dispatch, so it is attached
                        // once per operation and does not pile up.
                        operation.getWorkDoneSignal().addOnce(_libraryOperationDoneHandler);

                        // Show the progress bar to indicate an update is in progress.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _progressBar.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                    // A Subscribe gets two one-shot handlers: one hides the progress bar and the
                    // other alerts on a purchasing failure.
                    if (operation instanceof Subscribe) {
                        ((Subscribe)operation).getWorkDoneSignal().addOnce(
                                _subscribeExceptionHandler);
                    }
                }

                // A change in subscription status invalidates the menu so that
                // onPrepareOptionsMenu can show or hide the subscribe item again.
                if (change.getPropertyName().equals("isCurrentlySubscribed")) {
                    workaroundMenuPrerendering();
                }
            }
        }
    };

    private final Signal.Handler<Operation<Void>>
                _subscribeExceptionHandler =
                new Signal.Handler<Operation<Void>>()
    {
        @Override
        public void onDispatch(Operation<Void> operation) {
            // Only a PurchasingException leads to an alert; any other failure, or none, is
            // ignored. alert shows nothing for a message id of 0.
            Throwable throwable = operation.getThrowable();
            if (throwable instanceof PurchasingException) {
                alert(((PurchasingException) throwable).getAlertMessageId());
            }
        }
    };

    private final Signal.Handler<NetworkInfo> _networkChangeHandler =
                                                new Signal.Handler<NetworkInfo>()
    {
        @Override
        public void onDispatch(NetworkInfo networkInfo) {
            // Once an update has completed the flag is false, so network changes are ignored until
            // the next onStart sets it again.
            if (_libraryUpdateNeeded) {
                // Only update when connected and no state changing operation is running.
                if (networkInfo != null
                    && networkInfo.isConnected()
                        && _libraryModel.getCurrentStateChangingOperation() == null)
                {
                    updateLibrary();
                }
            }
        }
    };

    private final Signal.Handler<Operation<Void>> _libraryOperationDoneHandler =
                                                      new Signal.Handler<Operation<Void>>()
    {
        @Override
        public void onDispatch(Operation<Void> operation) {
            if (operation instanceof LibraryUpdate) {
                // Only a completed LibraryUpdate clears the flag. A failed one leaves it set, so
                // the next reconnect retries.
                if (operation.getState() == OperationState.COMPLETED) {
                    _libraryUpdateNeeded = false;
                } else {
                    Throwable throwable = operation.getThrowable();
                    if (throwable instanceof DistributionException) {
                        DistributionException exception = (DistributionException)throwable;
                        // A distribution failure carrying the invalid-ticket code signs the user
                        // out; other error codes only end the operation.
                        if (exception.getErrorCode() == ViewerExceptionCode.INVALID_TICKET) {
                            // The ticket is no longer valid, so sign out.
                            _libraryModel.signOut();
                        }
                    }
                }
            }

            // This runs for every operation the handler was attached to, whatever its outcome. So
            // the progress bar is hidden and the info view rechecked after success and failure
            // alike.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _progressBar.setVisibility(View.INVISIBLE);
                    setupLibraryInfoView();
                }
            });
        }
    };

    private Signal.Handler<Boolean> _authChangeHandler = new Signal.Handler<Boolean>() {
        @Override
        public void onDispatch(Boolean authenticated) {
            // Authentication changes can flip the sign-in item's title, so the menu is re-prepared
            // along with the info view.
            workaroundMenuPrerendering();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setupLibraryInfoView();
                }
            });
        }
    };

    /**
     * Registered on the same model signal as _libraryChangeHandler and reacts to the same
     * property, so a subscription change invalidates the menu from both.
     */
    private Signal.Handler<List<PropertyChange<LibraryModel>>> _subscribedChangeHandler =
                                                                   new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<LibraryModel>> changes) {
            for (PropertyChange<LibraryModel> change : changes) {
                if (change.getPropertyName().equals("isCurrentlySubscribed")) {
                    workaroundMenuPrerendering();
                }
            }
        }
    };

    @SuppressWarnings("UnusedDeclaration")
    public NativeLibraryFragment() {
        // The fragment injects itself, so an instance the platform recreates with this constructor
        // still gets its fields. setRetainInstance keeps the instance across activity recreation.
        // As a result onCreate and onDestroy run once for it, while the view callbacks run once
        // per activity.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        setRetainInstance(true);
        // A final field must be assigned in every constructor, and this is its only assignment.
        _folioFilterOn = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call the menu callbacks below are never invoked.
        setHasOptionsMenu(true);

        // Each add here is matched by a remove of the same handler object in onDestroy. Missing
        // one would keep this fragment reachable from the signal after it is destroyed.
        _libraryModel.getChangedSignal().add(_libraryChangeHandler);
        _networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
        _authenticationProvider.getAuthenticationChangedSignal().add(_authChangeHandler);
        _libraryModel.getChangedSignal().add(_subscribedChangeHandler);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        _libraryModel.getChangedSignal().remove(_libraryChangeHandler);
        _networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);
        _authenticationProvider.getAuthenticationChangedSignal().remove(_authChangeHandler);
        _libraryModel.getChangedSignal().remove(_subscribedChangeHandler);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The prompt belongs to the old activity; onResume prompts again if still needed.
        if (_meteredAlertDialog != null) {
            // The dialog was built on the old activity, so it is dismissed with the view. Clearing
            // the field lets updateLibrary show a new prompt.
            _meteredAlertDialog.dismiss();
            _meteredAlertDialog = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // false leaves attaching the view to its container to the fragment machinery.
        View fragmentView = inflater.inflate(R.layout.cover_grid_view, container, false);

        _progressBar = (ProgressBar) fragmentView.findViewById(R.id.progress_bar);
        _progressBar.setIndeterminate(true);

        _gridView = (CoverGridView) fragmentView.findViewById(R.id.grid_view);

        // The info view exists only in content-viewer mode, and _libraryInfoView stays null
        // otherwise. setupLibraryInfoView checks the same setting before using it.
        if (_settingsService.isAdobeContentViewer()) {
            FrameLayout layout = (FrameLayout)fragmentView.findViewById(R.id.list_container);
            inflater.inflate(R.layout.library_info_view, layout);

            _libraryInfoView = (LibraryInfoView)fragmentView.findViewById(R.id.library_info_view);
            _libraryInfoView.setOnLinkClickListener(_onLinkClickListener);
            setupLibraryInfoView();
        }

        // The adapter starts from the view model's current list while the asynchronous refresh
        // brings it up to date.
        CoverAdapter coverAdapter =
                new CoverAdapter(
                        getActivity(), _libraryViewModel, _previewProvider, _libraryViewModel.getDisplayableFolios());
        _libraryViewModel.updateDisplayableFoliosAsync();
        _gridView.setAdapter(coverAdapter);

        return fragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Each start re-arms updating on reconnect, even if an earlier update already completed.
        _libraryUpdateNeeded = true;

        // Needs the grid built in onCreateView. The adapter observer and scroll listener are the
        // same object so that onStop can remove both.
        _cachingStrategy = _cachingStrategyFactory.create(_gridView);
        _gridView.getAdapter().registerDataSetObserver(_cachingStrategy);
        _gridView.setOnScrollListener(_cachingStrategy);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A null setting counts as off. The prompt appears only while the tracking preference has
        // no stored value at all, whether true or false.
        Boolean showOptIn = _settingsService.getBoolean("Analytics/ShowOptInDialog");
        if (showOptIn != null && showOptIn) {
            Boolean isEnabled = _preferencesService.getBoolean(R.string.prefs_key_enable_usage_tracking);
            if (isEnabled == null) {
                _trackerServiceUtils.showEnableUsageTrackerPrompt(getActivity());
            }
        }
        // Every resume asks for an update, which may instead show the metered-data prompt.
        updateLibrary();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unregistering needs the same instance registered in onStart, so the field is cleared
        // only after this.
        _gridView.getAdapter().unregisterDataSetObserver(_cachingStrategy);
        _gridView.setOnScrollListener(null);
        _cachingStrategy = null;

        _previewProvider.stopCachingAndClearMemoryCache();

        // Memory held for previews and bitmaps is released whenever the fragment leaves the
        // screen.
        _bitmapFactory.releaseResources(false);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_main, menu);

        // The sign-in item is removed when IntegratorId is empty and AccountId is not. For
        // example, an AccountId with no IntegratorId hides sign-in; having both keeps it.
        if (Strings.isNullOrEmpty(_settingsService.getString("IntegratorId"))
                && !Strings.isNullOrEmpty(_settingsService.getString("AccountId")))
        {
            menu.removeItem(R.id.menu_sign_in_out);
        }

        // If no default subscription could be found, then don't show the subscribe option
        final String defaultSubscription = _settingsService.getString("Marketplace/Amazon/DefaultSubscription");
        if (Strings.isNullOrEmpty(defaultSubscription)) {
            menu.removeItem(R.id.menu_subscribe);
        }

        // Remove the privacy policy menu item if a) the url is invalid or b) the path is a file:// uri
        String privacyPolicyUrl = _settingsService.getString("PrivacyPolicyUrl");
        if (!UriUtils.isUriValid(privacyPolicyUrl) || UriUtils.isFileUriValid(privacyPolicyUrl)) {
            menu.removeItem(R.id.menu_privacy_policy);
        }

        // These four items are removed whatever the settings, so they never appear in this menu.
        menu.removeItem(R.id.menu_choose_files);

        menu.removeItem(R.id.menu_refresh_library);

        menu.removeItem(R.id.menu_engrave_render_duration);

        menu.removeItem(R.id.menu_enable_mu_PDF);

        // With the flag false the search item is removed, and setupSearchView is not called.
        if (_folioFilterOn) {
            _searchItem = menu.findItem(R.id.menu_search);
            setupSearchView();
        } else {
            menu.removeItem(R.id.menu_search);
        }

        _optionsMenuCreated = true;
    }

    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The null checks are needed because onCreateOptionsMenu may have removed these items.
        MenuItem signInOutItem = menu.findItem(R.id.menu_sign_in_out);
        if (signInOutItem != null) {
            if (_libraryModel.isSignedIn()) {
                signInOutItem.setTitle(getResources().getString(R.string.menu_action_sign_out));
            } else {
                signInOutItem.setTitle(getResources().getString(R.string.menu_action_sign_in));
            }
        }

        MenuItem subscribeItem = menu.findItem(R.id.menu_subscribe);
        if (subscribeItem != null) {
            if (_libraryModel.isCurrentlySubscribed()) {
                subscribeItem.setVisible(false);
            } else {
                subscribeItem.setVisible(true);
            }
        }
    }

    /**
     * The superclass result is returned for every item, including the ones handled here.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_sign_in_out) {
            if (_libraryModel.isSignedIn()) {
                _libraryModel.signOut();
            } else {
                showAuthentication();
            }
        } else if (item.getItemId() == R.id.menu_subscribe) {
            showSubscription();
        } else if (item.getItemId() == R.id.menu_privacy_policy) {
            Uri uri = Uri.parse(_settingsService.getString("PrivacyPolicyUrl"));
            _externalIntentHandler.handleUriWithAnalytics(uri, null, OverlayType.APPLICATION); // null, no overlay
        } else if (item.getItemId() == R.id.menu_about) {
            showAboutDialog();
        } else if (item.getItemId() == R.id.menu_choose_files) {
            startActivityForResult(new Intent(getActivity(), SdcardBrowserActivity.class), 0);
        } else if (item.getItemId() == R.id.menu_refresh_library) {
            updateLibrary();
        } else if (item.getItemId() == R.id.menu_engrave_render_duration) {
            // These flags are static, so toggling affects rendering for the whole process, not
            // just this screen.
            PdfUtils.engraveRenderedDuration = !PdfUtils.engraveRenderedDuration;
        } else if (item.getItemId() == R.id.menu_enable_mu_PDF) {
            PdfUtils.enableMuPDF = !PdfUtils.enableMuPDF;
        } else if (item.getItemId() == R.id.menu_library_settings) {
            Intent intent = new Intent(getActivity(), SettingsActivity.class);
            // Brings an existing settings activity forward instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivityForResult(intent, 0);
        }

        return super.onOptionsItemSelected(item);
    }

    public void showAuthentication() {
        // Does nothing when the host is not a LibraryActivity.
        if (getActivity() instanceof LibraryActivity) {
            LibraryActivity activity = (LibraryActivity)getActivity();
            activity.showAuthentication();
        }
    }

    public void showSubscription() {
        // The host must be a LibraryActivity. The cast happens on the calling thread before any
        // background work starts.
        final LibraryActivity activity = (LibraryActivity)getActivity();

        // The purchase request and the follow-up subscribe run on the background executor, not on
        // the caller's thread.
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final String productId = _settingsService.getString("Marketplace/Amazon/DefaultSubscription");
                    final String developerPayload = "";

                    PurchasingService.PurchaseResponse response = _purchasingServiceFactory.getPurchasingService().purchase(
                            activity, productId, developerPayload);

                    // An ERROR response is only logged. Any other response goes on to subscribe
                    // with the same product id.
                    if (response.response == PurchasingService.Response.ERROR) {
                        // The subscribe dialog didn't show, or the purchase/subscribe operation failed
                        DpsLog.i(DpsLogCategory.PURCHASING, "Subscription dialog cancelled or failed.");
                    } else {
                        subscribe(productId, response);
                    }
                } catch (Exception e) {
                    // Any exception is logged and swallowed, and the user sees nothing.
                    DpsLog.i(DpsLogCategory.PURCHASING, e,
                            "[%s] Something went wrong while purchasing a subscription %s",
                            _settingsService.getString("Marketplace/Amazon/DefaultSubscription"));
                }
            }
        });
    }

    private void showAboutDialog() {
        // The text is built as: about text, a blank line, the marketing version if any, then the
        // client version in parentheses. If the client version is empty, "v" plus the compact
        // viewer version is used instead. For example, client version "2.1" gives the line
        // "(2.1)".
        String aboutString = getResources().getString(R.string.viewer_about) + "\n\n";

        String marketingVersion = _deviceUtils.getMarketingVersion();
        if (!Strings.isNullOrEmpty(marketingVersion)) {
            aboutString += marketingVersion;
        }

        String clientVersion = _deviceUtils.getClientVersion();
        if (!clientVersion.isEmpty()) {
            aboutString += "\n(" + clientVersion + ")";
        } else {
            aboutString += "\n(v" + MainApplication.VIEWER_VERSION.toCompactString() + ")";
        }

        if (_settingsService.isAdobeContentViewer()) {
            aboutString += "\n\n" + getResources().getString(R.string.viewer_version_authentication_description);
        }

        // Uses the application's current activity rather than getActivity, and only logs if there
        // is none.
        Activity activity = MainApplication.getCurrentActivity();
        if (activity != null) {
            new AlertDialog.Builder(activity)
                    .setMessage(aboutString)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show about dialog because the currentActivity is null");
        }
    }

    private void alert(final int messageId) {
        // The activity is captured before posting, so the dialog uses the activity attached at
        // call time.
        final Activity activity = getActivity();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A message id of 0 means there is no message, and then nothing is shown.
                if (messageId != 0) {
                    new AlertDialog.Builder(activity).setMessage(messageId).setPositiveButton(R.string.ok, null).show();
                }
            }
        });
    }

    private void workaroundMenuPrerendering() {
        // Force the options menu to be prepared again so it reflects the current state.
        if (_optionsMenuCreated) {
            // invalidateOptionsMenu makes the platform call onPrepareOptionsMenu again. The null
            // check covers a fragment detached by the time the runnable runs.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        getActivity().invalidateOptionsMenu();
                    }
                }
            });
        }
    }

    private void setupLibraryInfoView() {
        if (_settingsService.isAdobeContentViewer()) {
            // The info view shows only when the user is not authenticated and the model has no
            // folios. Signing in or getting any folio hides it.
            if (!_authenticationProvider.isAuthenticated() && _libraryModel.getFolios().isEmpty()) {
                _libraryInfoView.setVisibility(View.VISIBLE);
            } else {
                _libraryInfoView.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void runOnUiThread(Runnable runnable) {
        _threadUtils.runOnUiThread(runnable);
    }

    private void updateLibrary() {
        final Boolean allowMetered = _preferencesService.getBoolean(R.string.prefs_key_use_metered_data);
        // A missing preference counts as not allowing metered data.
        boolean shouldUseMeteredData = (allowMetered != null) ? allowMetered.booleanValue() : false;

        // Update right away unless the library is empty on a metered network without permission
        if ((_libraryModel.getFolios().size() != 0)
            || !_networkUtils.isNetworkMetered()
                || shouldUseMeteredData)
        {
            _libraryModel.update();
        } else {
            // Only display one alert dialog
            if (_meteredAlertDialog == null) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                        alertDialogBuilder.setTitle(R.string.metered_connection_title);
                        alertDialogBuilder.setMessage(R.string.metered_connection_message);
                        // The prompt cannot be cancelled, so one of the three buttons must close
                        // it, and each one clears _meteredAlertDialog.
                        alertDialogBuilder.setCancelable(false);
                        alertDialogBuilder.setPositiveButton(R.string.metered_connection_once, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                _libraryModel.update();
                                _meteredAlertDialog = null;
                                dialog.dismiss();
                            }
                        });
                        alertDialogBuilder.setNeutralButton(R.string.metered_connection_always, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Storing true makes later calls skip the prompt on metered
                                // networks.
                                _preferencesService.setBoolean(R.string.prefs_key_use_metered_data, true);
                                _libraryModel.update();
                                _meteredAlertDialog = null;
                                dialog.dismiss();
                            }
                        });
                        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                _meteredAlertDialog = null;
                                dialog.dismiss();
                            }
                        });
                        // show() returns the dialog, which marks the prompt as open for later
                        // calls.
                        _meteredAlertDialog = alertDialogBuilder.show();
                    }
                });
            }
        }
    }

    private void setupSearchView() {
        _searchView = (SearchView) _searchItem.getActionView();
        if (_searchView != null) {
            _searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean isFocused) {
                    // Collapses the search field when it loses focus while empty, and clears it so
                    // reopening starts blank.
                    if (!isFocused) {
                        if ((_searchView.getQuery() == null) || (_searchView.getQuery().length() == 0)) {
                            _searchItem.collapseActionView();
                            _searchView.setQuery("", false);
                        }
                    }
                }
            });

            _searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    informAdapterToProcessFilter(newText);
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String queryText) {
                    informAdapterToProcessFilter(queryText);

                    Context context = MainApplication.getAppContext();
                    InputMethodManager imm =
                            (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the keyboard after a submit. A text change only filters and leaves the
                    // keyboard open.
                    imm.hideSoftInputFromWindow(_searchView.getWindowToken(), 0);

                    return true;
                }
            });
        }
    }

    private void informAdapterToProcessFilter(String filterText) {
        // The view model keeps the constraint, and the adapter's filter is run with the same text.
        _libraryViewModel.setFilterConstraint(filterText);

        ListAdapter listAdapter = _gridView.getAdapter();
        // A grid with headers wraps the real adapter, so the wrapper is unwrapped before the
        // CoverAdapter check.
        if (listAdapter instanceof HeaderViewListAdapter) {
            listAdapter = ((HeaderViewListAdapter)listAdapter).getWrappedAdapter();
        }

        if (listAdapter instanceof CoverAdapter) {
            Filter filter = ((CoverAdapter)listAdapter).getFilter();
            filter.filter(filterText);
        }
    }

    @Override
    public SignIn signIn(String username, String password) {
        // A null result means the model refused the operation; it is returned to the caller
        // unchanged.
        SignIn signIn = _libraryModel.signIn(username, password);
        if (signIn != null) {
            // Update the library after the sign in operation has finished.
            signIn.getRemovedSignal().addOnce(_signInFinishedHandler);
        } else {
            // Sign in was not added to the pipeline, because there is already a pending
            // operation that prevents new operations from being added at this point.
        }

        return signIn;
    }

    // Update the library after the sign in operation has finished.
    private Signal.Handler<Operation<Void>> _signInFinishedHandler = new Signal.Handler<Operation<Void>>() {
        @Override
        public void onDispatch(Operation<Void> operation) {
            // Any state other than COMPLETED means no update follows.
            if (OperationState.COMPLETED.equals(operation.getState())) {
                updateLibrary();
            }
        }
    };

    // Update the library after the subscribe operation has finished.
    private Signal.Handler<Operation<Void>> _subscribeFinishedHandler = new Signal.Handler<Operation<Void>>() {
        @Override
        public void onDispatch(Operation<Void> operation) {
            // As with sign-in, only a completed subscribe triggers a library update.
            if (OperationState.COMPLETED.equals(operation.getState())) {
                updateLibrary();
            }
        }
    };

    private Subscribe subscribe(final String productId, final PurchasingService.PurchaseResponse response) {
        // A null result means the model would not queue the subscribe now.
        Subscribe subscribe = _libraryModel.subscribe(productId, response);
        if (subscribe != null) {
            // Update the library after the subscribe operation has finished.
            subscribe.getRemovedSignal().addOnce(_subscribeFinishedHandler);
        } else {
            // The subscribe operation could not be added to the pipeline right now,
            // as there is probably a sync operation that is currently running.
            // Try again after the change state operation has been removed.
            Operation current = _libraryModel.getCurrentStateChangingOperation();
            // When another operation is running, the retry waits for that operation's removed
            // signal. This call then returns null, and the retry's result is not kept.
            if (current != null) {
                current.getRemovedSignal().addOnce(new Signal.Handler() {
                    @Override
                    public void onDispatch(Object signalPayload) {
                        subscribe(productId, response);
                    }
                });
            } else {
                // With no operation running, the retry is attempted straight away and its result
                // is returned.
                subscribe = subscribe(productId, response);
            }
        }

        return subscribe;
    }

    private LibraryInfoView.OnLinkClickListener _onLinkClickListener =
            new LibraryInfoView.OnLinkClickListener()
    {
        @Override
        public void onClick(String url) {
            // The "acv:signIn" link opens the sign-in flow. Any other URL is handed to the system
            // as a view intent.
            if (url.equals("acv:signIn")) {
                showAuthentication();
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        }
    };
}
