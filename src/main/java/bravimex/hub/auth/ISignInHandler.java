package bravimex.hub.auth;

import bravimex.hub.library.operation.SignIn;

/**
 * Defines a sign-in capability.
 */
public interface ISignInHandler {
	/**
	 * Attempts a sign-in operation to the platform.
	 * @param username
	 * @param password
	 * @return SignIn operation corresponding to this sign-in attempt.
	 */
	SignIn signIn(String username, String password);
}
