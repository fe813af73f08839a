package bravimex.hub;

import bravimex.hub.auth.AuthProgressDialogFactory;
import bravimex.hub.auth.AuthenticationFragment;
import bravimex.hub.auth.AuthenticationHandlerFactory;
import bravimex.hub.auth.ISignInHandler;
import bravimex.hub.configuration.SettingsService;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.library.model.LibraryModel;
import bravimex.hub.library.operation.Operation;
import bravimex.hub.library.operation.SignIn;
import bravimex.hub.purchasing.PurchasingActivity;
import bravimex.hub.signal.Signal;
import bravimex.hub.utils.AssetUtils;
import bravimex.hub.utils.DeviceUtils;
import bravimex.hub.utils.ExternalIntentHandler;
import bravimex.hub.utils.NetworkUtils;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import javax.inject.Inject;

public class LibraryActivity extends PurchasingActivity implements ISignInHandler
{
    // Injected members
    @Inject DeviceUtils _deviceUtils;
    @Inject LibraryModel _libraryModel;
    @Inject AssetUtils _assetUtils;
    @Inject AuthenticationHandlerFactory _authenticationHandlerFactory;
    @Inject AuthProgressDialogFactory _authProgressDialogFactory;
    @Inject ExternalIntentHandler _externalIntentHandler;
    @Inject NetworkUtils _networkUtils;
    @Inject SettingsService _settingsService;

    public LibraryActivity()
    {
        // Injected in the constructor so that the fields are ready before onCreate.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Only run as the root of a new task
        if (!isTaskRoot() && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == Intent.FLAG_ACTIVITY_NEW_TASK)
        {
            // When the activity is started into an existing task with FLAG_ACTIVITY_NEW_TASK, it
            // closes itself. The return skips the layout and fragment setup.
            DpsLog.w(DpsLogCategory.ACTIVITY, "FolioActivity should only launch as the root activity. Finishing.");
            finish();
            return;
        }

        _deviceUtils.setOrientationFromManifestLock(this);
        super.setContentView(R.layout.activity_library);

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

        // After a configuration change the fragment manager already holds the library fragment
        // under this tag. Reusing it keeps the existing instance instead of creating a second one.
        Fragment fragment = getFragmentManager().findFragmentByTag("libraryFragmentTag");

        if (fragment == null)
        {
            if (isHTMLLibraryEnabled())
            {
                // Add the fragment to the activity
                fragment = new HtmlLibraryFragment();
            }
            else
            {
                // Add the fragment to the activity
                fragment = new NativeLibraryFragment();
            }
        }

        // Replace is used rather than add, so the container holds exactly one library fragment
        // even when an existing one is reused.
        fragmentTransaction.replace(R.id.library_fragment_container, fragment, "libraryFragmentTag");
        fragmentTransaction.commit();
    }

    public void showAuthentication()
    {
        // Guards against stacking a second authentication dialog when this is called repeatedly.
        if (getFragmentManager().findFragmentByTag("authDialog") == null)
        {
            AuthenticationFragment authDialog = new AuthenticationFragment();
            authDialog.show(getFragmentManager(), "authDialog");

            // Runs the show transaction immediately, so a call right after this one finds the tag
            // and adds no duplicate.
            getFragmentManager().executePendingTransactions();
        }
    }

    public boolean shouldDisableNativeAlert()
    {
        // Native alerts are suppressed whenever the HTML library is in use.
        return isHTMLLibraryEnabled();
    }

    private boolean isHTMLLibraryEnabled()
    {
        return _assetUtils.isHtmlLibraryAvailable();
    }

    // If the library fragment is a sign in handler, it handles the sign in; otherwise the library model does.
    @Override
    public SignIn signIn(final String username, final String password)
    {
        SignIn op;

        // If there is already a sign in handler, use it
        Fragment fragment = getFragmentManager().findFragmentByTag("libraryFragmentTag");
        if (fragment instanceof ISignInHandler)
        {
            op = ((ISignInHandler)fragment).signIn(username, password);
        }
        else
        {
            op = _libraryModel.signIn(username, password);
        }

        // If operation could not be created due to a state change in progress, retry after the state change have completed
        if (op == null)
        {
            // The retry is registered once, on the current state change, and its result is not
            // passed back. This call still returns null, and a retry that gets null again
            // registers on the next state change. If that change has already ended, it retries now.
            Operation<?> current = _libraryModel.getCurrentStateChangingOperation();
            if (current == null)
            {
                return signIn(username, password);
            }
            current.getRemovedSignal().addOnce(new Signal.Handler()
            {
                @Override
                public void onDispatch(Object data)
                {
                    signIn(username, password);
                }
            });
        }

        return op;
    }
}
