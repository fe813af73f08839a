package bravimex.hub.jsapi;

import bravimex.hub.folioview.controller.FolioViewUtils;
import bravimex.hub.folioview.model.FolioViewModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<FolioDataApi>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Ownership of the *_InjectAdapter class file by FolioDataApi.class
 * <li>Being returned by the Binding<T> returning method on its module
 * <li>Providing Binding<T>#getDependencies()
 * <li>Injecting members using Binding#injectMembers(T)
 * </ul>
 */
public final class FolioDataApi$$InjectAdapter extends Binding<FolioDataApi> implements MembersInjector<FolioDataApi>, Provider<FolioDataApi> {
  private Binding<FolioViewModel> folioViewModel;
  private Binding<FolioViewUtils> folioViewUtils;
  private Binding<JsApiService> supertype;

  public FolioDataApi$$InjectAdapter() {
    super("bravimex.hub.jsapi.FolioDataApi", "members/bravimex.hub.jsapi.FolioDataApi", true, FolioDataApi.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("bravimex.hub.folioview.model.FolioViewModel", FolioDataApi.class);
    folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("bravimex.hub.folioview.controller.FolioViewUtils", FolioDataApi.class);
    supertype = (Binding<JsApiService>) linker.requestBinding("members/bravimex.hub.jsapi.JsApiService", FolioDataApi.class, false, true);
  }

  /**
   * Used internally between layers of dependencies to see what may
   * be still needed for this binding to be fulfilled.
   */
  @Override
  public void getDependencies(Set<Binding<?>> injectedBindings, Set<Binding<?>> superBindings) {
    injectedBindings.add(folioViewModel);
    injectedBindings.add(folioViewUtils);
    superBindings.add(supertype);
  }

  /**
   * Returns a fully injected instance of {@code FolioDataApi}.
   * Dagger will have already called {@link #attach(Linker)}.
   */
  @Override
  public FolioDataApi get() {
    FolioDataApi result = new FolioDataApi(folioViewModel.get(), folioViewUtils.get());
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
  public void injectMembers(FolioDataApi object) {
    supertype.injectMembers(object);
  }
}
