/*
 * Lets the graph build ModelObjectCache. get calls the no-argument constructor, then injectMembers
 * sets applicationGraph, which put later uses to inject PostConstruct entities. After that the
 * ReferenceObjectCache superclass members are injected.
 */
package bravimex.hub.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ModelObjectCache$$InjectAdapter extends Binding<ModelObjectCache> implements MembersInjector<ModelObjectCache>, Provider<ModelObjectCache> {
  private Binding<ObjectGraph> applicationGraph;
  private Binding<ReferenceObjectCache> supertype;

  public ModelObjectCache$$InjectAdapter() {
    super("bravimex.hub.persistence.ModelObjectCache", "members/bravimex.hub.persistence.ModelObjectCache", true, ModelObjectCache.class);
  }

  @Override
  public void attach(Linker linker) {
    // Asks for the ObjectGraph itself, so the cache can inject the entities it stores.
    applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", ModelObjectCache.class);
    supertype = (Binding<ReferenceObjectCache>) linker.requestBinding("members/com.j256.ormlite.dao.ReferenceObjectCache", ModelObjectCache.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Nothing goes in the get set because the constructor takes no arguments; both bindings are
    // used only for member injection.
    injectMembersBindings.add(applicationGraph);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ModelObjectCache get() {
    ModelObjectCache result = new ModelObjectCache();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ModelObjectCache object) {
    object.applicationGraph = applicationGraph.get();
    supertype.injectMembers(object);
  }

}
