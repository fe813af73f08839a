package bravimex.hub.library.operation;

import bravimex.hub.ViewerExceptionCode;
import bravimex.hub.auth.AuthenticationProvider;
import bravimex.hub.entitlement.exceptions.EntitlementException;
import bravimex.hub.library.model.LibraryModel;

import javax.inject.Inject;

/**
 * Signs in through the AuthenticationProvider with a user name and password, or with a token.
 * Fails with the provider's exception; a temporary one means the server could not be reached.
 */
public class SignIn extends Operation<Void> {

    @Inject
    AuthenticationProvider _authenticationProvider;
    @Inject
    LibraryModel _libraryModel;

    private final String _user;
    private final String _password;
    private final String _token;

    protected SignIn(String user, String password, String token) {
        super(true);
        _user = user;
        _password = password;
        _token = token;
    }

    @Override
    public void postConstruct() {
        super.postConstruct();

        setOwner(_libraryModel);
    }

    @Override
    protected void doWork() throws Throwable {
        if (!_authenticationProvider.authenticate(_user, _password, _token)) {
            throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, "Sign in refused");
        }
    }
}
