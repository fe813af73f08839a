package bravimex.hub.auth;

import bravimex.hub.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code AuthenticationHandlerFactory}'s members or constructors.  Note that this object overrides the
 * {@link Binding#get()} method, so frequent per-injection users should retrieve the Binding once and keep it
 * for future use.
 *
 */
@SuppressWarnings("deprecation")
public final class AuthenticationHandlerFactory$$InjectAdapter extends Binding<AuthenticationHandlerFactory> implements MembersInjector<AuthenticationHandlerFactory>, Provider<AuthenticationHandlerFactory> {
	private Binding<LibraryModel> _libraryModel;

	/**
	 * Construct a binding for AuthenticationHandlerFactory
	 */
	public AuthenticationHandlerFactory$$InjectAdapter() {
		// true marks this binding as a singleton, giving one factory per graph to match @Singleton
		// on the class. The key strings must equal the fully qualified class name.
		super("bravimex.hub.auth.AuthenticationHandlerFactory", "members/bravimex.hub.auth.AuthenticationHandlerFactory", true, AuthenticationHandlerFactory.class);
	}


	/**
	 * Link and cache dependency Bindings
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		_libraryModel = (Binding<LibraryModel>) linker.requestBinding("bravimex.hub.library.model.LibraryModel", AuthenticationHandlerFactory.class);
	}

	/**
	 * Return the requested dependencies for this type.
	 * @param getBindings set of dependencies requested for construction
	 * @param injectMembersBindings set of dependencies requested for member injection
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// LibraryModel is a field dependency, so it is listed for member injection rather than
		// construction.
		injectMembersBindings.add(_libraryModel);
	}

	/**
	 * Injects any member fields annotated with @Inject
	 * @param object The object to inject
	 */
	@Override
	public void injectMembers(AuthenticationHandlerFactory object) {
		object._libraryModel = _libraryModel.get();
	}

	/**
	 * Return an injected instance of AuthenticationHandlerFactory.  To do member injection separately,
	 * use {@link AuthenticationHandlerFactory$$InjectAdapter#injectMembers}.
	 * @return AuthenticationHandlerFactory instance with all injectable members injected
	 */
	@Override
	public AuthenticationHandlerFactory get() {
		// Built with the no-argument constructor, after which its field is filled. The factory has
		// no LibraryModel until injectMembers returns, and attach must have run before this.
		AuthenticationHandlerFactory result = new AuthenticationHandlerFactory();
		injectMembers(result);
		return result;
	}
}
