/*
 * A Dagger binding that builds ActivityLifecycleService through its constructor. attach resolves
 * bindings for MainApplication and SignalFactory by key, getDependencies reports them as
 * constructor dependencies, and get passes their current values to the constructor. attach must
 * run before get, or the binding fields are still null.
 */
package bravimex.hub.utils;

import bravimex.hub.MainApplication;
import bravimex.hub.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<ActivityLifecycleService>} implementation which satisfies
 * Dagger's infrastructure requirements by injecting the constructor.
 *
 * This class is public for use with the Dagger Compiler only.
 */
public final class ActivityLifecycleService$$InjectAdapter extends Binding<ActivityLifecycleService> implements Provider<ActivityLifecycleService> {
  private Binding<MainApplication> app;
  private Binding<SignalFactory> signalFactory;

  public ActivityLifecycleService$$InjectAdapter() {
    // The third argument marks this binding as a singleton, matching the @Singleton annotation on
    // the class.
    super("bravimex.hub.utils.ActivityLifecycleService", "members/bravimex.hub.utils.ActivityLifecycleService", true, ActivityLifecycleService.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    app = (Binding<MainApplication>) linker.requestBinding("bravimex.hub.MainApplication", ActivityLifecycleService.class);
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("bravimex.hub.signal.SignalFactory", ActivityLifecycleService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectableBindings, Set<Binding<?>> injectMembersBindings) {
    injectableBindings.add(app);
    injectableBindings.add(signalFactory);
  }

  @Override
  public ActivityLifecycleService get() {
    return new ActivityLifecycleService(app.get(), signalFactory.get());
  }

}
