package bravimex.hub.auth;

import bravimex.hub.configuration.SettingsService;
import bravimex.hub.library.model.LibraryModel;
import bravimex.hub.utils.ExternalIntentHandler;
import bravimex.hub.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code AuthenticationFragment}'s members or constructors.  Note that this object overrides the
 * {@link Binding#get()} method, so frequent per-injection users should retrieve the Binding once and keep it
 * for future use.
 *
 */
@SuppressWarnings("deprecation")
public final class AuthenticationFragment$$InjectAdapter extends Binding<AuthenticationFragment> implements MembersInjector<AuthenticationFragment>, Provider<AuthenticationFragment> {
	private Binding<LibraryModel> _libraryModel;
	private Binding<AuthenticationHandlerFactory> _authenticationHandlerFactory;
	private Binding<AuthProgressDialogFactory> _authProgressDialogFactory;
	private Binding<NetworkUtils> _networkUtils;
	private Binding<SettingsService> _settingsService;
	private Binding<ExternalIntentHandler> _externalIntentHandler;

	/**
	 * Construct a binding for AuthenticationFragment
	 */
	public AuthenticationFragment$$InjectAdapter() {
		// false means not a singleton, so each get() builds a new fragment. The members key lets
		// the graph inject an instance Android created, as onAttach does.
		super("bravimex.hub.auth.AuthenticationFragment", "members/bravimex.hub.auth.AuthenticationFragment", false, AuthenticationFragment.class);
	}


	/**
	 * Link and cache dependency Bindings
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		// Keys are fully qualified class names, so moving or renaming a dependency type requires
		// changing these strings. The second argument names the type requiring the binding.
		_libraryModel = (Binding<LibraryModel>) linker.requestBinding("bravimex.hub.library.model.LibraryModel", AuthenticationFragment.class);
		_authenticationHandlerFactory = (Binding<AuthenticationHandlerFactory>) linker.requestBinding("bravimex.hub.auth.AuthenticationHandlerFactory", AuthenticationFragment.class);
		_authProgressDialogFactory = (Binding<AuthProgressDialogFactory>) linker.requestBinding("bravimex.hub.auth.AuthProgressDialogFactory", AuthenticationFragment.class);
		_networkUtils = (Binding<NetworkUtils>) linker.requestBinding("bravimex.hub.utils.NetworkUtils", AuthenticationFragment.class);
		_settingsService = (Binding<SettingsService>) linker.requestBinding("bravimex.hub.configuration.SettingsService", AuthenticationFragment.class);
		_externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("bravimex.hub.utils.ExternalIntentHandler", AuthenticationFragment.class);
	}

	/**
	 * Return the requested dependencies for this type.
	 * @param getBindings set of dependencies requested for construction
	 * @param injectMembersBindings set of dependencies requested for member injection
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// All six go into the member set and none into getBindings, because the constructor takes
		// no arguments.
		injectMembersBindings.add(_libraryModel);
		injectMembersBindings.add(_authenticationHandlerFactory);
		injectMembersBindings.add(_authProgressDialogFactory);
		injectMembersBindings.add(_networkUtils);
		injectMembersBindings.add(_settingsService);
		injectMembersBindings.add(_externalIntentHandler);
	}

	/**
	 * Injects any member fields annotated with @Inject
	 * @param object The object to inject
	 */
	@Override
	public void injectMembers(AuthenticationFragment object) {
		// Assigns the package-private @Inject fields directly, which is possible because this
		// adapter is in the same package. attach must have run first, or these bindings are null.
		object._libraryModel = _libraryModel.get();
		object._authenticationHandlerFactory = _authenticationHandlerFactory.get();
		object._authProgressDialogFactory = _authProgressDialogFactory.get();
		object._networkUtils = _networkUtils.get();
		object._settingsService = _settingsService.get();
		object._externalIntentHandler = _externalIntentHandler.get();
	}

	/**
	 * Return an injected instance of AuthenticationFragment.  To do member injection separately,
	 * use {@link AuthenticationFragment$$InjectAdapter#injectMembers}.
	 * @return AuthenticationFragment instance with all injectable members injected
	 */
	@Override
	public AuthenticationFragment get() {
		// The constructor runs first, so every injected field is null until injectMembers returns.
		AuthenticationFragment result = new AuthenticationFragment();
		injectMembers(result);
		return result;
	}
}
