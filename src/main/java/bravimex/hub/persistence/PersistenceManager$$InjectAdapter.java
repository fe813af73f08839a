/*
 * Lets the graph build PersistenceManager. get calls the empty constructor, then injectMembers
 * sets the shared ModelObjectCache and the ApplicationOpenHelper that createDao needs. No
 * superclass binding is requested.
 */
package bravimex.hub.persistence;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PersistenceManager$$InjectAdapter extends Binding<PersistenceManager> implements MembersInjector<PersistenceManager>, Provider<PersistenceManager> {
  private Binding<ModelObjectCache> _modelObjectCache;
  private Binding<ApplicationOpenHelper> _helper;

  public PersistenceManager$$InjectAdapter() {
    super("bravimex.hub.persistence.PersistenceManager", "members/bravimex.hub.persistence.PersistenceManager", true, PersistenceManager.class);
  }

  @Override
  public void attach(Linker linker) {
    _modelObjectCache = (Binding<ModelObjectCache>) linker.requestBinding("bravimex.hub.persistence.ModelObjectCache", PersistenceManager.class);
    _helper = (Binding<ApplicationOpenHelper>) linker.requestBinding("bravimex.hub.persistence.ApplicationOpenHelper", PersistenceManager.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both fields are member-injected, so neither one is needed to construct the object.
    injectMembersBindings.add(_modelObjectCache);
    injectMembersBindings.add(_helper);
  }

  @Override
  public PersistenceManager get() {
    PersistenceManager result = new PersistenceManager();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PersistenceManager object) {
    // createDao reads both fields, so the returned instance must already hold them.
    object._modelObjectCache = _modelObjectCache.get();
    object._helper = _helper.get();
  }

}
