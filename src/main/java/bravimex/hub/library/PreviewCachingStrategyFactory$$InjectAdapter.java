/*
 * Supplies PreviewCachingStrategyFactory instances to Dagger and fills their single injected
 * field. attach resolves the FolioPreviewProvider binding and getDependencies reports it. get then
 * constructs the factory and calls injectMembers, so the returned object already holds the
 * provider.
 */
package bravimex.hub.library;

import bravimex.hub.library.preview.FolioPreviewProvider;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PreviewCachingStrategyFactory$$InjectAdapter extends Binding<PreviewCachingStrategyFactory> implements MembersInjector<PreviewCachingStrategyFactory>, Provider<PreviewCachingStrategyFactory> {
  private Binding<FolioPreviewProvider> _folioPreviewProvider;

  public PreviewCachingStrategyFactory$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching the factory's @Singleton
    // annotation.
    super("bravimex.hub.library.PreviewCachingStrategyFactory", "members/bravimex.hub.library.PreviewCachingStrategyFactory", true, PreviewCachingStrategyFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    _folioPreviewProvider = (Binding<FolioPreviewProvider>) linker.requestBinding("bravimex.hub.library.preview.FolioPreviewProvider", PreviewCachingStrategyFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectableBindings, Set<Binding<?>> injectableAnnotatedBindings) {
    injectableAnnotatedBindings.add(_folioPreviewProvider);
  }

  @Override
  public PreviewCachingStrategyFactory get() {
    PreviewCachingStrategyFactory result = new PreviewCachingStrategyFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PreviewCachingStrategyFactory object) {
    // attach must have run first; otherwise the binding field is still null here.
    object._folioPreviewProvider = _folioPreviewProvider.get();
  }

}
