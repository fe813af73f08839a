/*
 * Dagger binding for Subscription: attach() looks up the SignalFactory and LibraryModel bindings,
 * and get() builds an instance with the package-private no-arg constructor, then injectMembers()
 * writes both into the object's package-private fields.
 */
package bravimex.hub.model;

import bravimex.hub.library.model.LibraryModel;
import bravimex.hub.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * This class is generated, do not modify */
public final class Subscription$$InjectAdapter extends Binding<Subscription> implements MembersInjector<Subscription>, Provider<Subscription> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<LibraryModel> _libraryModel;

  public Subscription$$InjectAdapter() {
    // false marks the binding as not a singleton, so each get() returns a new Subscription.
    super("bravimex.hub.model.Subscription", "members/bravimex.hub.model.Subscription", false, Subscription.class);
  }

  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("bravimex.hub.signal.SignalFactory", Subscription.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("bravimex.hub.library.model.LibraryModel", Subscription.class);
  }

  @Override public void getDependencies(Set<Binding<?>> injectedBindings, Set<Binding<?>> dependencyBindings) {
    dependencyBindings.add(_signalFactory);
    dependencyBindings.add(_libraryModel);
  }

  @Override public Subscription get() {
    Subscription result = new Subscription();
    injectMembers(result);
    return result;
  }

  /**
   * Both fields must be set before Subscription.postConstruct(), which creates the changed signal
   * from the factory, and before validateKey(), which calls the library model.
   */
  @Override public void injectMembers(Subscription object) {
    object._signalFactory = _signalFactory.get();
    object._libraryModel = _libraryModel.get();
  }

}
