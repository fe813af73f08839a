/*
 * Runs one sign-in attempt for the sign-in fragment. It validates input, shows progress, passes
 * the credentials to the sign-in target, then watches the library model for a SignIn operation and
 * subscribes to that operation's completion. The result is run on the UI thread and either closes
 * the dialog or shows an error, after which every listener is detached.
 */
package bravimex.hub.auth;

import bravimex.hub.R;
import bravimex.hub.ViewerException;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.library.model.LibraryModel;
import bravimex.hub.library.operation.Operation;
import bravimex.hub.library.operation.SignIn;
import bravimex.hub.model.PropertyChange;
import bravimex.hub.signal.Signal.Handler;

import java.util.List;

public class AuthenticationHandler {

    private final LibraryModel _libraryModel;
    private final AuthenticationFragment _authFragment;
    private final ISignInHandler _signInHandler;

    /**
     * Each batch of changes is scanned. Only a change to currentStateChangingOperation triggers a
     * lookup, and addOnce means the done handler fires for at most one completion of that
     * operation.
     */
    private final Handler<List<PropertyChange<LibraryModel>>> _changeHandler = new Handler<List<PropertyChange<LibraryModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<LibraryModel>> object) {
            for (PropertyChange<LibraryModel> aChange : object) {
                if (aChange.getPropertyName().equals("currentStateChangingOperation")) {
                    Operation newOperation = _libraryModel.getCurrentStateChangingOperation();
                    if (newOperation instanceof SignIn) {
                        ((SignIn) newOperation).getWorkDoneSignal().addOnce(_signInDoneHandler);
                    }
                }
            }
        }
    };

    private final Handler<Operation<Void>> _signInDoneHandler = new Handler<Operation<Void>>() {
        public void onDispatch(Operation<Void> object) {
            final Throwable caughtException = object.getThrowable();

            // The response touches the fragment's views, so it is run through the activity's UI
            // thread. The throwable is read beforehand so the posted task carries it.
            _authFragment.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    respondToAuthentication(caughtException);
                }
            });
        }
    };

    /**
     * Package Conscientious Methods
     **/

    protected AuthenticationHandler(AuthenticationFragment authenticationFragment, LibraryModel libraryModel, ISignInHandler signInHandler) {
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating new handler.");
        // A null fragment is rejected. The model and the sign-in target are stored as given, and
        // the target may be null.
        if (authenticationFragment != null) {
            _authFragment = authenticationFragment;
        }
        else {
            throw new IllegalArgumentException("AuthenticationHandler must be created with a non-null AuthenticationFragment");
        }
        _libraryModel = libraryModel;
        _signInHandler = signInHandler;
    }

    /**
     * Interface Methods
     **/

    public void handleAuthentication() {
        _authFragment.clearError();
        // Run all validation steps before starting authentication process
        if (!_authFragment.validateNetwork() ||
            !_authFragment.validateAuthIdInput() ||
            !_authFragment.validatePasswordInput()) {
            
            return;
        }

        _authFragment.showProgressDialog();
        // Subscribing before signIn is called means the model change that installs the new SignIn
        // operation is seen.
        attach();
        _signInHandler.signIn(_authFragment.getAuthId(), _authFragment.getPassword());
    }

    public void attach() {
        _libraryModel.getChangedSignal().add(_changeHandler);
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "just attached handler");
    }

    public void detach() {
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "now detaching handler");
        _libraryModel.getChangedSignal().remove(_changeHandler);
        Operation currentOperation = _libraryModel.getCurrentStateChangingOperation();
        if (currentOperation instanceof SignIn) {
            ((SignIn) currentOperation).getWorkDoneSignal().remove(_signInDoneHandler);
        }
    }

    public void respondToAuthentication(Throwable caughtException) {
        _authFragment.dismissDialog();
        // Success is read from the model rather than from the throwable. So the null passed from
        // onResume still closes the dialog when the user is signed in.
        if (_libraryModel.isSignedIn()) {
            _authFragment.dismiss();
        }
        else if (caughtException instanceof ViewerException && ((ViewerException) caughtException).temporary) {
            _authFragment.showTransientError(_authFragment.getResources().getString(R.string.sign_in_network_error));
        }
        else {
            _authFragment.showTransientError(_authFragment.getResources().getString(R.string.auth_failed));
        }
        detach();
    }


}
