/*
 * Dagger binding for Section: get() builds an instance with the package-private no-arg constructor
 * and fills its injected members by handing it to the ContentImpl members binding found in
 * attach().
 */
package bravimex.hub.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * This class is generated, do not modify */
public final class Section$$InjectAdapter extends Binding<Section> implements MembersInjector<Section>, Provider<Section> {
  private Binding<ContentImpl> supertype;

  public Section$$InjectAdapter() {
    super("bravimex.hub.model.Section", "members/bravimex.hub.model.Section", false, Section.class);
  }

  @Override public void attach(Linker linker) {
    // attach() must run before get() or injectMembers(), because supertype stays null until then.
    supertype = (Binding<ContentImpl>) linker.requestBinding("members/bravimex.hub.model.ContentImpl", Section.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> injectedBindings, Set<Binding<?>> dependencyBindings) {
    dependencyBindings.add(supertype);
  }

  @Override public Section get() {
    Section result = new Section();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(Section object) {
    // Section declares no instance injections of its own; its static field is set by the static
    // injection class.
    supertype.injectMembers(object);
  }

}
