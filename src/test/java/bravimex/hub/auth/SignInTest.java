package bravimex.hub.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import bravimex.hub.AccountTestBase;
import bravimex.hub.LibraryActivity;
import bravimex.hub.R;
import bravimex.hub.ViewerException;
import bravimex.hub.ViewerExceptionCode;
import bravimex.hub.library.model.LibraryModel;
import bravimex.hub.library.operation.SignIn;
import bravimex.hub.model.Folio;
import bravimex.stub.server.LocalServer;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Shadows;

import java.util.concurrent.Callable;

/** The sign-in dialog of the library, through LibraryActivity.signIn, SignIn and the entitlement service. */
public class SignInTest extends AccountTestBase {

    private LibraryActivity _activity;

    /** Signing in brings the user's entitlements to the library; signing out takes them away. */
    @Test
    public void signInEntitlesThenSignOutClears() throws Exception {
        LocalServer.start(SERVER_PORT, entitle(copyOfData()));
        final LibraryModel model = openDialog();
        final Folio paid = model.getFolios().get("sample-paid");
        assertEquals("", nullToEmpty(paid.getEntitlementType()));

        signIn("reader@example.com", "secret");
        // Signed in, the dialog closes and the library refreshes with the user's entitlements.
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "integrator".equals(paid.getEntitlementType()) && model.getCurrentStateChangingOperation() == null;
            }
        }, 10000));
        assertTrue(model.isSignedIn());
        assertNull(_activity.getFragmentManager().findFragmentByTag("authDialog"));

        // The fragment handles the item but answers false, as onOptionsItemSelected does.
        Shadows.shadowOf(_activity).clickMenuItem(R.id.menu_sign_in_out);
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !model.isSignedIn() && model.getCurrentStateChangingOperation() == null;
            }
        }, 10000));
        assertEquals("", paid.getEntitlementType());
    }

    /**
     * An empty field is refused in the dialog; a wrong password reaches the server and is refused
     * there; an unreachable server is told apart from a refusal.
     */
    @Test
    public void emptyFieldWrongPasswordAndNoServerAreRefused() throws Exception {
        LibraryModel model = openDialog();

        signIn("", "secret");
        assertEquals(_activity.getString(R.string.auth_id_input_error), errorText());
        assertNull(started(SignIn.class));

        signIn("reader@example.com", "wrong");
        SignIn signIn = started(SignIn.class);
        finish(signIn);
        assertEquals(ViewerExceptionCode.INVALID_CREDENTIALS, ((ViewerException) signIn.getThrowable()).getErrorCode());
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return _activity.getString(R.string.auth_failed).equals(errorText());
            }
        }, 5000));
        assertFalse(model.isSignedIn());

        LocalServer.stop();
        signIn("reader@example.com", "secret");
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return _activity.getString(R.string.sign_in_network_error).equals(errorText());
            }
        }, 5000));
        assertTrue(((ViewerException) started(SignIn.class).getThrowable()).temporary);
        assertFalse(model.isSignedIn());
    }

    /** The library as the user sees it, with the sign-in dialog the menu opens. */
    private LibraryModel openDialog() throws Exception {
        _activity = startLibrary();
        LibraryModel model = model();
        // The fragment handles the item but answers false, as onOptionsItemSelected does.
        Shadows.shadowOf(_activity).clickMenuItem(R.id.menu_sign_in_out);
        settle(100);
        return model;
    }

    private void signIn(String user, String password) throws Exception {
        Dialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.signin_dialog_userinput)).setText(user);
        ((EditText) dialog.findViewById(R.id.signin_dialog_password)).setText(password);
        dialog.findViewById(R.id.signin_button).performClick();
        settle(100);
    }

    private String errorText() {
        return ((TextView) dialog().findViewById(R.id.signininfolabel)).getText().toString();
    }

    private Dialog dialog() {
        return ((AuthenticationFragment) _activity.getFragmentManager().findFragmentByTag("authDialog")).getDialog();
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
