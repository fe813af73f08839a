package bravimex.hub.auth;

import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * This text watcher will notify the AuthenticationFragment of
 * any text changes it is responsible for watching in order to
 * clear out transient errors that still remain in the associated
 * field.
 */
public class ErrorClearingTextWatcher implements TextWatcher {

	/**
	 * All three fields are set only in the constructor, so this watcher stays tied to one view and
	 * one error message.
	 */
	private String _errorText = null;
	private int _myViewId = View.NO_ID;
	private AuthenticationFragment _authFragment = null;
	
	/**
	 * Constructs a new ErrorClearingTextWatcher
	 * @param authFragment
	 * @param viewId
	 * @param errorText
	 */
	public ErrorClearingTextWatcher(AuthenticationFragment authFragment, int viewId, String errorText)
	{
		_authFragment = authFragment;
		_myViewId = viewId;
		_errorText = errorText;
		DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating TW for view ID [%d] with message [%s].", 
				_myViewId, _errorText);
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Runs after every edit to the watched field, deletions included. It passes this watcher
		// so the fragment can tell which watcher fired, and passes the error text so it can tell
		// which error to clear.
		_authFragment.clearTransientError(_myViewId, this, _errorText);
		DpsLog.d(DpsLogCategory.AUTH_VIEW, "Calling to remove TW for view ID [%d] with message [%s].", 
				_myViewId, _errorText);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// Blank and unnecessary
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Blank and unnecessary
	}
	
	/**
	 * A convenience method to retrieve the error text message.
	 */
	public String getErrorText()
	{
		return _errorText;
	}
}
