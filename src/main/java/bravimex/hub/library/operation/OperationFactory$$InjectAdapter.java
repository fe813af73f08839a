/*
 * Dagger binding that creates OperationFactory instances and fills in their object graph field.
 * attach asks the linker for the ObjectGraph binding, and getDependencies reports it as a
 * member-injection dependency. get constructs the factory and then calls injectMembers, which
 * copies the graph into the field. attach must run before get or injectMembers.
 */
package bravimex.hub.library.operation;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class OperationFactory$$InjectAdapter extends Binding<OperationFactory> implements MembersInjector<OperationFactory>, Provider<OperationFactory> {
  private Binding<ObjectGraph> _applicationGraph;

  public OperationFactory$$InjectAdapter() {
    // The true flag makes this a singleton binding, in line with the class's @Singleton
    // annotation.
    super("bravimex.hub.library.operation.OperationFactory", "members/bravimex.hub.library.operation.OperationFactory", true, OperationFactory.class);
  }

  @Override public void attach(Linker linker) {
    _applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", OperationFactory.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_applicationGraph);
  }

  @Override public OperationFactory get() {
    OperationFactory result = new OperationFactory();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(OperationFactory object) {
    object._applicationGraph = _applicationGraph.get();
  }
}
