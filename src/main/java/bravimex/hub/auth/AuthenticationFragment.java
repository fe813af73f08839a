/*
 * Presents the sign-in dialog and hands the actual sign-in to an authentication handler that it
 * creates for each dialog. Input and network problems appear in one error label at the top.
 * Error-clearing watchers on the user id and password fields clear a transient error when the user
 * types, and they are tracked by view id so they can be replaced or saved. A separate progress
 * dialog fragment is shown during sign-in. A saved flag lets a recreated fragment reconnect to
 * that dialog and check whether the sign-in is still running.
 */
package bravimex.hub.auth;

import bravimex.hub.MainApplication;
import bravimex.hub.R;
import bravimex.hub.configuration.SettingsService;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.foliomodel.parser.OverlayType;
import bravimex.hub.library.model.LibraryModel;
import bravimex.hub.library.operation.Operation;
import bravimex.hub.library.operation.OperationState;
import bravimex.hub.library.operation.SignIn;
import bravimex.hub.utils.ExternalIntentHandler;
import bravimex.hub.utils.NetworkUtils;
import bravimex.hub.utils.UriUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.google.common.base.Strings;

import java.net.URI;
import java.net.URISyntaxException;

import javax.inject.Inject;

public class AuthenticationFragment extends DialogFragment {

    /**
     * Read on resume to find out whether a sign-in operation is still under way.
     */
    @Inject
    LibraryModel _libraryModel;

    @Inject
    AuthenticationHandlerFactory _authenticationHandlerFactory;

    @Inject
    AuthProgressDialogFactory _authProgressDialogFactory;

    /**
     * Checked on every resume and at the start of every sign-in attempt.
     */
    @Inject
    NetworkUtils _networkUtils;

    /**
     * Supplies the forgot-password and create-account URLs by key.
     */
    @Inject
    SettingsService _settingsService;

    @Inject
    ExternalIntentHandler _externalIntentHandler;

    /**
     * The inflated sign-in layout. It is null until onCreateDialog runs, and every field and label
     * lookup goes through it.
     */
    private View _view = null;
    /**
     * Active error-clearing watchers, keyed by the view id of their edit field, with at most one
     * per field. The capacity of 2 matches the two input fields.
     */
    private SparseArray<ErrorClearingTextWatcher> _viewsWithTextWatchers = new SparseArray<ErrorClearingTextWatcher>(2);

    /**
     * True from showProgressDialog until cleanupAfterDialog. It is saved across recreation so
     * onResume can find the progress dialog again by its tag.
     */
    private boolean progressDialogShowing = false;
    /**
     * Created in onCreateDialog. The click, editor, pause and cleanup paths all use it without a
     * null check.
     */
    private AuthenticationHandler _handler = null;

    /**
     * Listeners
     **/
    private OnClickListener _forgotPasswordListener = new OnClickListener() {
        /** React to a click on the 'Forgot Password' link. **/
        public void onClick(View view) {
            // The URL is read again on every click. connectWebLink only attaches this listener
            // when the same key parsed to a URI with a scheme.
            String urlText = _settingsService.getString("SignInUi/ForgotPasswordUrl");
            Uri uriToLoad = Uri.parse(urlText);
            _externalIntentHandler.handleUriWithAnalytics(uriToLoad, null, OverlayType.APPLICATION);
        }
    };

    private OnClickListener _createAccountListener = new OnClickListener() {
        /** React to a click on the 'Create Account' link. **/
        public void onClick(View view) {
            // Uses the same key as the create-account link set up in connectWebLink.
            String urlText = _settingsService.getString("SignInUi/CreateAccountUrl");
            Uri uriToLoad = Uri.parse(urlText);
            _externalIntentHandler.handleUriWithAnalytics(uriToLoad, null, OverlayType.APPLICATION);
        }
    };

    private OnClickListener _signInButtonClickListener = new OnClickListener() {
        /** Hand the sign-in off to the authentication handler. **/
        public void onClick(View view) {
            _handler.handleAuthentication();
        }

    };

    private OnEditorActionListener _doneButtonHandler = new OnEditorActionListener() {
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Both the keyboard's Done action and an Enter key event start sign-in. Returning
            // false leaves the event unconsumed, so the editor still applies its default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                _handler.handleAuthentication();
            }
            return false;
        }
    };

    /**
     * View Set-up Methods
     **/

    @Override
    public void onAttach(Activity activity) {
        // The injected fields are filled from the application's object graph here, which happens
        // before onCreateDialog uses them.
        super.onAttach(activity);
        ((MainApplication) activity.getApplicationContext()).getApplicationGraph().inject(this);
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.sign_in_title));
        builder.setIcon(R.drawable.ic_drawer);

        ISignInHandler activity = null;
        // If the current activity does not implement ISignInHandler, the handler is given null as
        // its sign-in target.
        if (MainApplication.getCurrentActivity() instanceof ISignInHandler) {
            // the sign-in calls go to the current activity when it can handle them
            activity = (ISignInHandler) MainApplication.getCurrentActivity();
        }

        // A new handler is made each time the dialog is created, bound to this fragment instance.
        _handler = _authenticationHandlerFactory.createAuthenticationHandler(this, activity);
        // Inflated with no parent because the builder hosts it as the dialog's content view.
        _view = getActivity().getLayoutInflater().inflate(R.layout.sign_in_2, null);
        ((Button) _view.findViewById(R.id.signin_button)).setOnClickListener(_signInButtonClickListener);
        ((EditText) _view.findViewById(R.id.signin_dialog_password)).setOnEditorActionListener(_doneButtonHandler);

        // Each link stays hidden unless its configured URL parses with a scheme.
        connectWebLink(R.id.auth_dialog_forgotpass, "SignInUi/ForgotPasswordUrl", _forgotPasswordListener);
        connectWebLink(R.id.create_user_account_link, "SignInUi/CreateAccountUrl", _createAccountListener);

        // After recreation, the saved field errors get their watchers back and the progress flag
        // is set again. Whether the sign-in is still running is checked later, in onResume.
        if (savedInstanceState != null) {
            restoreTextWatchers(savedInstanceState);

            if (savedInstanceState.getBoolean("progressDialogShowing")) {
                progressDialogShowing = true;
            }
        }

        builder.setView(_view);
        Dialog dialog = builder.create();

        // Pan mode keeps the focused field in view when the keyboard opens, rather than resizing
        // the dialog.
        dialog.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // sign-in activity must be cancelable
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    public void onResume() {
        super.onResume();
        // Connectivity is checked again on every resume, so a not-online message shown earlier
        // clears itself once the device is back online.
        validateNetwork();

        ((EditText) _view.findViewById(R.id.signin_dialog_userinput)).setOnFocusChangeListener(new OnFocusChangeListener() {
            // Leaving the user id field runs its check, so an empty field shows its error as soon
            // as the user moves on.
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    validateAuthIdInput();
                }
            }
        });

        ((EditText) _view.findViewById(R.id.signin_dialog_password)).setOnFocusChangeListener(new OnFocusChangeListener() {
            // Leaving the password field runs its check in the same way.
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    validatePasswordInput();
                }
            }
        });

        // A restored flag means the progress dialog fragment was recreated as well. It is pointed
        // back at this instance so its cancel callback reaches the live fragment.
        if (progressDialogShowing) {
            ((AuthProgressDialog) getFragmentManager().findFragmentByTag("AuthProgressDialog")).setAuthFragment(this);
            // Determine if we are still in the process of signing in
            Operation currentOperation = _libraryModel.getCurrentStateChangingOperation();
            // A SignIn in any state other than FAILED gets the handler reattached to wait for its
            // result. Anything else, whether a failed SignIn, another operation or none at all, is
            // treated as finished and answered with a null throwable. That shows the generic
            // failure message unless the model is already signed in.
            if (currentOperation instanceof SignIn &&
                    currentOperation.getState() != OperationState.FAILED) {
                DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth In Progress.");
                _handler.attach();
            }
            else {
                DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth Complete.");
                // make sure we are on our way out...even if we don't handle anything, we can dismiss
                dismissDialog();
                // Take action
                _handler.respondToAuthentication(null);
            }
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Each tracked watcher's message is stored under its field's view id, turned into a string
        // key, which is the key restoreTextWatcher reads back.
        for (int i = 0; i < _viewsWithTextWatchers.size(); i++) {
            int key = _viewsWithTextWatchers.keyAt(i);
            ErrorClearingTextWatcher errorTW = _viewsWithTextWatchers.get(key);

            String errorMessage = errorTW.getErrorText();
            outState.putString(Integer.toString(key), errorMessage);
        }

        // Only a true value is written, because a missing key reads back as false.
        if (progressDialogShowing) {
            outState.putBoolean("progressDialogShowing", true);
        }
    }

    public void onPause() {
        super.onPause();
        // Pausing removes the model and sign-in listeners. onResume reattaches them only while the
        // progress flag is set.
        _handler.detach();
    }

    public String getAuthId() {
        return ((EditText) _view.findViewById(R.id.signin_dialog_userinput)).getText().toString();
    }

    public String getPassword() {
        return ((EditText) _view.findViewById(R.id.signin_dialog_password)).getText().toString();
    }

    /**
     * Validation Methods
     **/

    /** If not already displayed, sets dialog's static text at top to the input error message. **/
    public boolean showError(String message) {
        // A message is shown only when the label is empty, so an existing message is kept. The
        // false return tells showTransientError not to add watchers for the new one. For example,
        // a not-online message already on screen blocks a later empty-field error.
        boolean messageWasDisplayed = true;
        TextView errorView = (TextView) _view.findViewById(R.id.signininfolabel);
        if (errorView.getText() == null || errorView.getText().length() < 1) {
            errorView.setText(message);
        }
        else {
            messageWasDisplayed = false;
        }
        return messageWasDisplayed;
    }

    /** If specific message is displayed, clears dialog's static text at top. **/
    public boolean clearError(String message) {
        // The label is cleared only when it shows exactly this message. So clearing the network
        // message leaves an input error in place, and vice versa.
        boolean messageWasCleared = true;
        TextView errorView = (TextView) _view.findViewById(R.id.signininfolabel);
        if (errorView.getText() != null && errorView.getText().equals(message)) {
            errorView.setText("");
        }
        else {
            messageWasCleared = false;
        }
        return messageWasCleared;
    }

    /** If the dialog's static text field is not empty, clears it and removes the error text watchers. **/
    public boolean clearError() {
        // Clears whatever is shown and queues the removal of every tracked watcher. The handler
        // calls this at the start of each sign-in attempt.
        boolean messageWasCleared = false;
        TextView errorView = (TextView) _view.findViewById(R.id.signininfolabel);
        if (errorView.getText() != null && errorView.getText().length() > 0) {
            errorView.setText("");
            messageWasCleared = true;
            for (int i = 0; i < _viewsWithTextWatchers.size(); i++) {
                int key = _viewsWithTextWatchers.keyAt(i);
                ErrorClearingTextWatcher errorTW = _viewsWithTextWatchers.get(key);
                removeTextWatcher(key, errorTW);
            }
        }
        return messageWasCleared;
    }

    /**
     * Most basic error display method.
     * 
     * @param message
     *            The message to display and then clear when the Auth Id or password field is edited
     */
    public void showTransientError(String message) {
        // Both fields get a watcher, so typing in either one clears a message such as a failed
        // sign-in.
        if (showError(message)) {
            addClearingTextWatcher(R.id.signin_dialog_userinput, message);
            addClearingTextWatcher(R.id.signin_dialog_password, message);
        }
    }

    public void showTransientError(String message, int viewId) {
        // Only the given field gets a watcher, so an empty-field error clears when that field is
        // edited.
        if (showError(message)) {
            addClearingTextWatcher(viewId, message);
        }
    }

    public void clearTransientError(int viewId, ErrorClearingTextWatcher errorClearingTextWatcher, String message) {
        // The watcher is dropped only if its own message was still showing. If another message had
        // replaced it, clearError returns false and the watcher stays registered.
        if (clearError(message)) {
            _viewsWithTextWatchers.delete(viewId);
            removeTextWatcher(viewId, errorClearingTextWatcher);
        }
    }

    public boolean validateAuthIdInput() {
        boolean success = true;
        // Null or empty text fails the check. Whitespace-only input passes.
        if (Strings.isNullOrEmpty(((EditText) _view.findViewById(R.id.signin_dialog_userinput)).getText().toString())) {
            success = false;
        }

        if (!success) {
            showTransientError(getResources().getString(R.string.auth_id_input_error), R.id.signin_dialog_userinput);
        }
        return success;
    }

    public boolean validatePasswordInput() {
        boolean success = true;
        String passwordText = getPassword();
        // An empty password fails the check and shows the password error tied to the password
        // field.
        if (passwordText == null || passwordText.length() <= 0) {
            success = false;
        }
        
        if (!success) {
            showTransientError(getResources().getString(R.string.password_input_error), R.id.signin_dialog_password);
        }
        return success;
    }

    public boolean validateNetwork() {
        String networkErrorMessage = getResources().getString(R.string.not_online);
        // The result decides whether the network message is shown or cleared, and it is also
        // returned so the handler can stop before any field checks.
        boolean networkIsOnline = _networkUtils.isOnline();
        if (!networkIsOnline) {
            showError(networkErrorMessage);
        }
        else {
            clearError(networkErrorMessage);
        }
        return networkIsOnline;
    }

    /**
     * View Set-up Methods
     **/

    public void showProgressDialog() {
        // The new progress fragment is shown under the tag AuthProgressDialog, which dismissDialog
        // and onResume use to find it again.
        AuthProgressDialog authProgressDialog = _authProgressDialogFactory.createAuthProgressDialog();
        authProgressDialog.setAuthFragment(this);
        authProgressDialog.show(getFragmentManager(), "AuthProgressDialog");
        progressDialogShowing = true;
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now we have a dialog of: [%s]", authProgressDialog.toString());
    }

    public void dismissDialog() {
        AuthProgressDialog authProgressDialog;
        authProgressDialog = (AuthProgressDialog) getFragmentManager().findFragmentByTag("AuthProgressDialog");
        if (authProgressDialog != null) {
            authProgressDialog.dismiss();
        }
        else {
            DpsLog.i(DpsLogCategory.AUTH_VIEW, "dismissDialog was requested, but no dialog was found to dismiss.");
        }

        // Cleanup runs even when no dialog is found, so the handler is detached and the flag is
        // reset either way.
        cleanupAfterDialog();
    }

    /**
     * Also reached from the progress dialog's cancel callback, which detaches the handler without
     * closing this dialog.
     */
    public void cleanupAfterDialog() {
        _handler.detach();
        progressDialogShowing = false;
    }

    /**
     * Internal Methods
     **/

    private void restoreTextWatchers(Bundle savedInstanceState) {
        // Only the two input fields are restored, matching the keys written in
        // onSaveInstanceState.
        restoreTextWatcher(savedInstanceState, R.id.signin_dialog_userinput);
        restoreTextWatcher(savedInstanceState, R.id.signin_dialog_password);
    }

    private void restoreTextWatcher(Bundle savedInstanceState, int id) {
        // A missing key gives null and no watcher, so only fields that had an error when the state
        // was saved get one back.
        String errorMessage = savedInstanceState.getString(Integer.toString(id));
        if (errorMessage != null) {
            addClearingTextWatcher(id, errorMessage);
        }
    }

    private void addClearingTextWatcher(int id, String errorMessage) {
        addClearingTextWatcherToView(((EditText) _view.findViewById(id)), errorMessage);
    }

    private void addClearingTextWatcherToView(EditText editText, String errorMessage) {
        // The watcher is given this fragment, the field's id and the message, so it can call
        // clearTransientError for itself.
        ErrorClearingTextWatcher errorTW = new ErrorClearingTextWatcher(this, editText.getId(), errorMessage);
        editText.addTextChangedListener(errorTW);
        // Remove errorTW if replaced
        ErrorClearingTextWatcher previousTW = _viewsWithTextWatchers.get(editText.getId());
        if (previousTW != null) {
            removeTextWatcher(editText.getId(), previousTW);
            DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now actually removing TW for view ID [%d] with message [%s].", editText.getId(), errorMessage);
        }
        _viewsWithTextWatchers.put(editText.getId(), errorTW);
    }

    private void removeTextWatcher(final int editTextId, final ErrorClearingTextWatcher textWatcher) {
        final EditText foundView = (EditText) _view.findViewById(editTextId);
        // The removal is posted to the view's message queue instead of being done right away
        foundView.post(new Runnable() {
            public void run() {
                foundView.removeTextChangedListener(textWatcher);
                DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now actually removing TW for view ID [%d] with message [%s].", editTextId, textWatcher.getErrorText());
            }
        });
    }

    private void connectWebLink(int targetViewId, String urlKey, OnClickListener listener) {

        TextView linkTextView = (TextView) _view.findViewById(targetViewId);
        // A missing key gives null, and the link is then hidden.
        String urlText = _settingsService.getString(urlKey);

        // if no text we cannot parse properly and we should hide the view
        // since the url value isn't here we cannot use the clickable span text field
        if (urlText != null) {
            URI urlparsed = null;
            // see if we can parse something from the text that is actually
            // a full url we can use...if not then hide the control because
            // it's not valid Uri text that we can link to
            try {
                // A parse failure is only logged, and it leaves urlparsed null.
                urlparsed = UriUtils.stringToJavaUri(urlText);
            }
            catch (URISyntaxException e) {
                DpsLog.w(DpsLogCategory.AUTHENTICATION, e, "unable to parse a valid URL from the text in the configuration file: %s", urlText);
            }

            // A URL that cannot be parsed, or that parses without a scheme, leaves the link hidden
            // and without a listener.
            if (urlparsed == null || urlparsed.getScheme() == null) {
                // no valid url for this link, so the control is hidden
                linkTextView.setVisibility(TextView.GONE);
            }
            else {
                // if we get here we have a full url that we can set on the
                // clickable component
                linkTextView.setOnClickListener(listener);
            }
        }
        else {
            // no url at all in the configuration, so the control is hidden
            linkTextView.setVisibility(TextView.GONE);
        }
    }
}
