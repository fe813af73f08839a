/*
 * Lets Dagger build FolioPreviewProvider through its constructor. attach looks up the three
 * constructor dependencies by their type-name keys, and getDependencies reports them so the graph
 * can check and link them. get then resolves each one and passes it in. attach must run before
 * get, or the binding fields are still null.
 */
package bravimex.hub.library.preview;

import bravimex.hub.signal.SignalFactory;
import bravimex.hub.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link FolioPreviewProvider} which uses constructor injection.
 */
public final class FolioPreviewProvider$$InjectAdapter extends Binding<FolioPreviewProvider> implements Provider<FolioPreviewProvider> {
  private Binding<FolioPreviewProviderDependencyFactory> dependencyFactory;
  private Binding<SignalFactory> signalFactory;
  private Binding<BackgroundExecutor> executor;

  public FolioPreviewProvider$$InjectAdapter() {
    // The keys are the fully qualified class name and its "members/" form, and true marks the
    // binding as a singleton, which matches the @Singleton class.
    super("bravimex.hub.library.preview.FolioPreviewProvider", "members/bravimex.hub.library.preview.FolioPreviewProvider", true, FolioPreviewProvider.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    dependencyFactory = (Binding<FolioPreviewProviderDependencyFactory>) linker.requestBinding("bravimex.hub.library.preview.FolioPreviewProviderDependencyFactory", FolioPreviewProvider.class);
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("bravimex.hub.signal.SignalFactory", FolioPreviewProvider.class);
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("bravimex.hub.utils.concurrent.BackgroundExecutor", FolioPreviewProvider.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(dependencyFactory);
    getBindings.add(signalFactory);
    getBindings.add(executor);
  }

  @Override public FolioPreviewProvider get() {
    // The arguments follow the constructor's parameter order: dependency factory, signal factory,
    // then background executor.
    FolioPreviewProvider result = new FolioPreviewProvider(dependencyFactory.get(), signalFactory.get(), executor.get());
    return result;
  }

}
