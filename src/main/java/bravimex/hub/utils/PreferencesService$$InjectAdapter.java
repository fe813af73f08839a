/*
 * Supplies the singleton PreferencesService to Dagger's object graph: attach looks up the
 * SharedPreferencesFactory binding, getDependencies reports it, and get passes its value to the
 * PreferencesService constructor.
 */
package bravimex.hub.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<PreferencesService>} implementation which satisfies
 * Dagger's infrastructure requirements.
 */
public final class PreferencesService$$InjectAdapter extends Binding<PreferencesService> implements Provider<PreferencesService> {
  private Binding<SharedPreferencesFactory> sharedPreferencesFactory;

  public PreferencesService$$InjectAdapter() {
    super("bravimex.hub.utils.PreferencesService", "members/bravimex.hub.utils.PreferencesService", true, PreferencesService.class);
  }

  @Override
  public void attach(Linker linker) {
    // Must run before get, which would otherwise dereference a null field.
    sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("bravimex.hub.utils.SharedPreferencesFactory", PreferencesService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(sharedPreferencesFactory);
  }

  @Override
  public PreferencesService get() {
    // Builds a new PreferencesService on every call from the factory binding's current value.
    return new PreferencesService(sharedPreferencesFactory.get());
  }
}
