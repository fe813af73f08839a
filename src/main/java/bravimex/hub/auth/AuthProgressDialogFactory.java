/*
 * Returns a new, unconfigured progress dialog on every call, so the caller must set its owning
 * fragment.
 */
package bravimex.hub.auth;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AuthProgressDialogFactory {

    @Inject
    public AuthProgressDialogFactory() {
    }

    public AuthProgressDialog createAuthProgressDialog() {
        return new AuthProgressDialog();
    }
}
