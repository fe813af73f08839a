/*
 * Dagger binding that provides PersistenceUtils through its no-argument constructor. It overrides
 * neither attach nor getDependencies, because the class has no injected fields.
 */
package bravimex.hub.library.operation;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class PersistenceUtils$$InjectAdapter extends Binding<PersistenceUtils> implements Provider<PersistenceUtils> {

  public PersistenceUtils$$InjectAdapter() {
    super("bravimex.hub.library.operation.PersistenceUtils", "members/bravimex.hub.library.operation.PersistenceUtils", true, PersistenceUtils.class);
  }

  @Override public PersistenceUtils get() {
    return new PersistenceUtils();
  }
}
