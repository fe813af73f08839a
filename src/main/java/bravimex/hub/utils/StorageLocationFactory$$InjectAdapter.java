package bravimex.hub.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding to inject fields and methods. This binding's class name is the name of
 * the target class suffixed with "$$InjectAdapter". This is necessary because
 * Dagger adapters are loaded at runtime by convention.
 */
public final class StorageLocationFactory$$InjectAdapter extends Binding<StorageLocationFactory> implements Provider<StorageLocationFactory> {

  public StorageLocationFactory$$InjectAdapter() {
    // Registered as a singleton, matching @Singleton on the class. get() only calls the
    // no-argument constructor because nothing is injected.
    super("bravimex.hub.utils.StorageLocationFactory", "members/bravimex.hub.utils.StorageLocationFactory", true, StorageLocationFactory.class);
  }

  @Override
  public StorageLocationFactory get() {
    StorageLocationFactory result = new StorageLocationFactory();
    return result;
  }
}
