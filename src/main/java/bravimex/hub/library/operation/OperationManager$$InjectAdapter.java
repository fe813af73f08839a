/*
 * Dagger binding that provides OperationManager by constructor injection. attach requests the
 * BackgroundExecutor binding, and getDependencies lists it among the get dependencies. get passes
 * the executor to the constructor, which submits the first id request to it. The class implements
 * no MembersInjector, so it injects no fields.
 */
package bravimex.hub.library.operation;

import bravimex.hub.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class OperationManager$$InjectAdapter extends Binding<OperationManager> implements Provider<OperationManager> {
  private Binding<BackgroundExecutor> executor;

  public OperationManager$$InjectAdapter() {
    super("bravimex.hub.library.operation.OperationManager", "members/bravimex.hub.library.operation.OperationManager", true, OperationManager.class);
  }

  @Override public void attach(Linker linker) {
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("bravimex.hub.utils.concurrent.BackgroundExecutor", OperationManager.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(executor);
  }

  @Override public OperationManager get() {
    return new OperationManager(executor.get());
  }
}
