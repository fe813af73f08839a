/*
 * Dagger binding that both provides and injects FolioFactory. attach resolves the application
 * ObjectGraph, and get builds a factory with the public constructor and then sets that graph on
 * it.
 */
package bravimex.hub.model;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FolioFactory$$InjectAdapter extends Binding<FolioFactory> implements MembersInjector<FolioFactory>, Provider<FolioFactory> {
  private Binding<ObjectGraph> applicationGraph;

  public FolioFactory$$InjectAdapter() {
    // The true flag makes the graph keep a single instance.
    super("bravimex.hub.model.FolioFactory", "members/bravimex.hub.model.FolioFactory", true, FolioFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", FolioFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(applicationGraph);
  }

  @Override
  public FolioFactory get() {
    FolioFactory result = new FolioFactory();
    // The new factory is injected before it is returned, so applicationGraph is set for callers.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FolioFactory object) {
    object.applicationGraph = applicationGraph.get();
  }

}
