package bravimex.hub.auth;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@code AuthProgressDialogFactory}'s members or constructors.  Note that this object overrides the
 * {@link Binding#get()} method, so frequent per-injection users should retrieve the Binding once and keep it
 * for future use.
 *
 */
public final class AuthProgressDialogFactory$$InjectAdapter extends Binding<AuthProgressDialogFactory> implements Provider<AuthProgressDialogFactory> {

	/**
	 * Construct a binding for AuthProgressDialogFactory
	 */
	public AuthProgressDialogFactory$$InjectAdapter() {
		// The true flag marks this binding as a singleton, matching @Singleton on the class. The
		// key strings must stay equal to the fully qualified class name.
		super("bravimex.hub.auth.AuthProgressDialogFactory", "members/bravimex.hub.auth.AuthProgressDialogFactory", true, AuthProgressDialogFactory.class);
	}



	/**
	 * Return an injected instance of AuthProgressDialogFactory
	 * @return AuthProgressDialogFactory instance
	 */
	@Override
	public AuthProgressDialogFactory get() {
		// The factory has no injected fields, so no member injection follows construction.
		AuthProgressDialogFactory result = new AuthProgressDialogFactory();

		return result;
	}
}
