/*
 * Dagger adapter that can both construct an Operation and inject its three fields. get builds one
 * with the no-argument constructor and then fills it through injectMembers. get never calls
 * postConstruct, so its signals and manager registration are left to the caller.
 */
package bravimex.hub.library.operation;

import bravimex.hub.signal.SignalFactory;
import bravimex.hub.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class Operation$$InjectAdapter extends Binding<Operation> implements MembersInjector<Operation>, Provider<Operation> {
  private Binding<OperationManager> _operationManager;
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;

  public Operation$$InjectAdapter() {
    // Unlike the LoadPreview adapter, this one is given a provide key, so it can supply instances
    // as well as inject members.
    super("bravimex.hub.library.operation.Operation<T>", "members/bravimex.hub.library.operation.Operation", false, Operation.class);
  }

  @Override
  public void attach(Linker linker) {
    _operationManager = (Binding<OperationManager>) linker.requestBinding("bravimex.hub.library.operation.OperationManager", Operation.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("bravimex.hub.signal.SignalFactory", Operation.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("bravimex.hub.utils.concurrent.BackgroundExecutor", Operation.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_operationManager);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
  }

  @Override
  public Operation get() {
    Operation result = new Operation();
    injectMembers(result);
    return result;
  }

  /**
   * Sets the manager, signal factory and executor; no superclass binding is requested, so nothing
   * further is injected.
   */
  @Override
  public void injectMembers(Operation object) {
    object._operationManager = _operationManager.get();
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
  }

}
