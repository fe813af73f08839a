/*
 * Supplies NetworkUtils instances to Dagger's object graph: attach looks up the bindings for the
 * three constructor dependencies, getDependencies reports them to the graph, and get builds a
 * NetworkUtils from their current values. attach must run before get, since the three binding
 * fields stay null until then.
 */
package bravimex.hub.utils;

import bravimex.hub.signal.SignalFactory;

import android.app.Application;
import android.net.ConnectivityManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<NetworkUtils>} implementation which satisfies
 * Dagger's infrastructure requirements.
 */
public final class NetworkUtils$$InjectAdapter extends Binding<NetworkUtils> implements Provider<NetworkUtils> {
  private Binding<SignalFactory> signalFactory;
  private Binding<ConnectivityManager> connectivityManager;
  private Binding<Application> app;

  public NetworkUtils$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching the @Singleton annotation on
    // NetworkUtils, so the graph keeps one instance.
    super("bravimex.hub.utils.NetworkUtils", "members/bravimex.hub.utils.NetworkUtils", true, NetworkUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("bravimex.hub.signal.SignalFactory", NetworkUtils.class);
    connectivityManager = (Binding<ConnectivityManager>) linker.requestBinding("android.net.ConnectivityManager", NetworkUtils.class);
    app = (Binding<Application>) linker.requestBinding("android.app.Application", NetworkUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(signalFactory);
    getBindings.add(connectivityManager);
    getBindings.add(app);
  }

  @Override
  public NetworkUtils get() {
    return new NetworkUtils(signalFactory.get(), connectivityManager.get(), app.get());
  }
}
