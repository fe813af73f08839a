/*
 * Binds SignOut into Dagger's object graph. attach asks the Linker for one binding per injected
 * field of SignOut, plus the members-only binding of Operation. getDependencies reports those same
 * bindings. get builds a new SignOut, and injectMembers fills its six fields and then hands the
 * object to Operation's injector. attach must run before get or injectMembers, because every
 * binding field stays null until then.
 */
package bravimex.hub.library.operation;

import bravimex.hub.auth.AuthenticationProvider;
import bravimex.hub.configuration.SettingsService;
import bravimex.hub.entitlement.EntitlementService;
import bravimex.hub.library.model.LibraryModel;
import bravimex.hub.persistence.PersistenceManager;
import bravimex.hub.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<SignOut>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the annotated fields.</li>
 * <li>Linking dependencies.</li>
 * <li>Getting instances based on the other bindings.</li>
 * </ul>
 */
public final class SignOut$$InjectAdapter extends Binding<SignOut> implements MembersInjector<SignOut>, Provider<SignOut> {
  /**
   * Each of these is resolved in attach and supplies one same-named field of SignOut through
   * get().
   */
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<EntitlementService> _entitlementService;
  private Binding<LibraryModel> _libraryModel;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<SettingsService> _settingsService;
  /**
   * Injects the fields declared by Operation, not a provider for it, which is why its key carries
   * the members/ prefix.
   */
  private Binding<Operation> supertype;

  public SignOut$$InjectAdapter() {
    // Passes the provider key, the members key, false for not a singleton (so every get() yields a
    // fresh SignOut), and SignOut.class as the requester named in linking errors.
    super("bravimex.hub.library.operation.SignOut", "members/bravimex.hub.library.operation.SignOut", false, SignOut.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("bravimex.hub.auth.AuthenticationProvider", SignOut.class);
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("bravimex.hub.entitlement.EntitlementService", SignOut.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("bravimex.hub.library.model.LibraryModel", SignOut.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("bravimex.hub.utils.NetworkUtils", SignOut.class);
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("bravimex.hub.persistence.PersistenceManager", SignOut.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("bravimex.hub.configuration.SettingsService", SignOut.class);
    // The two extra flags let this request link even if Operation declares no @Inject members.
    supertype = (Binding<Operation>) linker.requestBinding("members/bravimex.hub.library.operation.Operation", SignOut.class, false, true);
  }

  /**
   * Returns the binding's member dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seven go into the members set because they are used only while injecting fields.
    // getBindings stays empty because the constructor takes no arguments.
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns the binding's {@link Provider#get} instance.
   */
  @Override
  public SignOut get() {
    SignOut result = new SignOut();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the dependencies of {@code SignOut}.
   */
  @Override
  public void injectMembers(SignOut object) {
    object._authenticationProvider = _authenticationProvider.get();
    object._entitlementService = _entitlementService.get();
    object._libraryModel = _libraryModel.get();
    object._networkUtils = _networkUtils.get();
    object._persistenceManager = _persistenceManager.get();
    object._settingsService = _settingsService.get();
    // Operation's fields are filled after SignOut's own, using the binding linked in attach.
    supertype.injectMembers(object);
  }

}
