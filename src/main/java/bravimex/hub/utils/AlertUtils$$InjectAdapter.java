/*
 * A Dagger binding for AlertUtils that uses field injection: get calls the no-argument
 * constructor, and then injectMembers assigns the PreferencesService, NetworkUtils and ThreadUtils
 * values from the bindings that attach requested. Because these are fields rather than constructor
 * parameters, getDependencies reports them as members bindings, and injectMembers can also fill in
 * an instance created elsewhere. attach must run before get or injectMembers.
 */
package bravimex.hub.utils;

import bravimex.hub.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<AlertUtils>} implementation which satisfies
 * Dagger's infrastructure requirements including: <ul> <li>Injecting the
 * constructor <li>Reusing bindings for each injected member </ul>
 *
 * This class is public for use with the Dagger Compiler only.
 */
public final class AlertUtils$$InjectAdapter extends Binding<AlertUtils> implements MembersInjector<AlertUtils>, Provider<AlertUtils> {
  private Binding<PreferencesService> _preferencesService;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<ThreadUtils> _threadUtils;

  public AlertUtils$$InjectAdapter() {
    // The third argument, true, marks the binding as a singleton, matching @Singleton on
    // AlertUtils.
    super("bravimex.hub.utils.AlertUtils", "members/bravimex.hub.utils.AlertUtils", true, AlertUtils.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("bravimex.hub.utils.PreferencesService", AlertUtils.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("bravimex.hub.utils.NetworkUtils", AlertUtils.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("bravimex.hub.utils.concurrent.ThreadUtils", AlertUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectableBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_threadUtils);
  }

  @Override
  public AlertUtils get() {
    AlertUtils result = new AlertUtils();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AlertUtils object) {
    // Assigns the package-visible fields directly, which works only because the adapter is in the
    // same package as AlertUtils.
    object._preferencesService = _preferencesService.get();
    object._networkUtils = _networkUtils.get();
    object._threadUtils = _threadUtils.get();
  }

}
