package bravimex.hub.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding to inject fields and methods. This binding's class name is the name of
 * the target class suffixed with "$$InjectAdapter". This is necessary because
 * Dagger adapters are loaded at runtime by convention.
 */
public final class SharedPreferencesFactory$$InjectAdapter extends Binding<SharedPreferencesFactory> implements Provider<SharedPreferencesFactory> {

  public SharedPreferencesFactory$$InjectAdapter() {
    // Registered as a singleton. With nothing to inject, get() only calls the no-argument
    // constructor.
    super("bravimex.hub.utils.SharedPreferencesFactory", "members/bravimex.hub.utils.SharedPreferencesFactory", true, SharedPreferencesFactory.class);
  }

  @Override
  public SharedPreferencesFactory get() {
    SharedPreferencesFactory result = new SharedPreferencesFactory();
    return result;
  }
}
