package bravimex.hub.jsapi;

import bravimex.hub.utils.ExternalIntentHandler;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<DialogApi>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Ownership of the *_InjectAdapter class file by DialogApi.class
 * <li>Being returned by the Binding<T> returning method on its module
 * <li>Providing Binding<T>#getDependencies()
 * <li>Injecting members using Binding#injectMembers(T)
 * </ul>
 */
public final class DialogApi$$InjectAdapter extends Binding<DialogApi> implements MembersInjector<DialogApi>, Provider<DialogApi> {
  private Binding<ExternalIntentHandler> externalIntentHandler;
  private Binding<JsApiService> supertype;

  public DialogApi$$InjectAdapter() {
    super("bravimex.hub.jsapi.DialogApi", "members/bravimex.hub.jsapi.DialogApi", true, DialogApi.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("bravimex.hub.utils.ExternalIntentHandler", DialogApi.class);
    supertype = (Binding<JsApiService>) linker.requestBinding("members/bravimex.hub.jsapi.JsApiService", DialogApi.class, false, true);
  }

  /**
   * Used internally between layers of dependencies to see what may
   * be still needed for this binding to be fulfilled.
   */
  @Override
  public void getDependencies(Set<Binding<?>> injectedBindings, Set<Binding<?>> superBindings) {
    injectedBindings.add(externalIntentHandler);
    superBindings.add(supertype);
  }

  /**
   * Returns a fully injected instance of {@code DialogApi}.
   * Dagger will have already called {@link #attach(Linker)}.
   */
  @Override
  public DialogApi get() {
    DialogApi result = new DialogApi(externalIntentHandler.get());
    injectMembers(result);
    return result;
  }

  /**
   * Injects the members on {@code object}. The {@code Binding} for any
   * superclass (declared by {@link #getDependencies(Set,Set)}) should be
   * called to inject members on all superclasses if members are
   * inherited by {@code object}
   */
  @Override
  public void injectMembers(DialogApi object) {
    supertype.injectMembers(object);
  }
}
