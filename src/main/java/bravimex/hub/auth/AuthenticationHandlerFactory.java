/*
 * Creates a new authentication handler on each call, joining the given fragment and sign-in target
 * with the library model injected into this single shared factory.
 */
package bravimex.hub.auth;

import bravimex.hub.library.model.LibraryModel;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AuthenticationHandlerFactory {
	@Inject LibraryModel _libraryModel;
	
	@Inject public AuthenticationHandlerFactory() {
		// default constructor
	}
	
	public AuthenticationHandler createAuthenticationHandler(AuthenticationFragment authenticationFragment, ISignInHandler activity)
	{
		return new AuthenticationHandler(authenticationFragment, _libraryModel, activity);
	}

}
