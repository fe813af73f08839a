/*
 * Shows an indeterminate, cancelable progress dialog with the signing-in message while a sign-in
 * runs. If the user cancels it, the owning sign-in fragment is told to clean up.
 */
package bravimex.hub.auth;

import bravimex.hub.R;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class AuthProgressDialog extends DialogFragment {

    private AuthenticationFragment _fragment = null;

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getResources().getString(R.string.signing_in));
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);

        return dialog;
    }

    /**
     * The owning fragment must have been set through setAuthFragment before the user can cancel.
     */
    public void onCancel(DialogInterface dialog) {
        _fragment.cleanupAfterDialog();
    }

    public void setAuthFragment(AuthenticationFragment frag) {
        _fragment = frag;
    }
}
