/*
 * Creates and fills `LibraryViewModel` objects for the dependency graph. `attach` must run first,
 * because every binding field stays null until it looks up its key through the `Linker`.
 * `getDependencies` then reports the two constructor bindings apart from the five field bindings.
 * `get` builds the object from the constructor bindings and hands it to `injectMembers`, which
 * sets the five `@Inject` fields.
 */
package bravimex.hub.library.model;

import bravimex.hub.configuration.SettingsService;
import bravimex.hub.library.operation.OperationManager;
import bravimex.hub.signal.SignalFactory;
import bravimex.hub.utils.RenditionUtils;
import bravimex.hub.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class LibraryViewModel$$InjectAdapter extends Binding<LibraryViewModel> implements Provider<LibraryViewModel>, MembersInjector<LibraryViewModel> {
  private Binding<LibraryModel> libraryModelParameterBinding;
  private Binding<SignalFactory> signalFactoryParameterBinding;
  private Binding<LibraryModel> libraryModelBinding;
  private Binding<BackgroundExecutor> executorBinding;
  private Binding<RenditionUtils> renditionUtilsBinding;
  private Binding<SettingsService> settingsServiceBinding;
  private Binding<OperationManager> operationManagerBinding;

  public LibraryViewModel$$InjectAdapter() {
    // The `true` flag marks this binding as a singleton, matching the `@Singleton` on the class,
    // so the graph reuses one instance.
    super("bravimex.hub.library.model.LibraryViewModel", "members/bravimex.hub.library.model.LibraryViewModel", true, LibraryViewModel.class);
  }
  @Override
  public void attach(Linker linker) {
    signalFactoryParameterBinding = (Binding<SignalFactory>) linker.requestBinding("bravimex.hub.signal.SignalFactory", LibraryViewModel.class);
    // `LibraryModel` is requested twice under the same key: once for the constructor argument and
    // once for the `_libraryModel` field.
    libraryModelParameterBinding = (Binding<LibraryModel>) linker.requestBinding("bravimex.hub.library.model.LibraryModel", LibraryViewModel.class);
    libraryModelBinding = (Binding<LibraryModel>) linker.requestBinding("bravimex.hub.library.model.LibraryModel", LibraryViewModel.class);
    executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("bravimex.hub.utils.concurrent.BackgroundExecutor", LibraryViewModel.class);
    renditionUtilsBinding = (Binding<RenditionUtils>) linker.requestBinding("bravimex.hub.utils.RenditionUtils", LibraryViewModel.class);
    settingsServiceBinding = (Binding<SettingsService>) linker.requestBinding("bravimex.hub.configuration.SettingsService", LibraryViewModel.class);
    operationManagerBinding = (Binding<OperationManager>) linker.requestBinding("bravimex.hub.library.operation.OperationManager", LibraryViewModel.class);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(signalFactoryParameterBinding);
    getBindings.add(libraryModelParameterBinding);
    // Only field bindings go into the members set; the two constructor bindings went into
    // `getBindings` above.
    injectMembersBindings.add(libraryModelBinding);
    injectMembersBindings.add(executorBinding);
    injectMembersBindings.add(renditionUtilsBinding);
    injectMembersBindings.add(settingsServiceBinding);
    injectMembersBindings.add(operationManagerBinding);
  }
  @Override
  public LibraryViewModel get() {
    // The constructor itself injects this object through the application graph, so these fields
    // are first set there and then set again by `injectMembers`.
    LibraryViewModel result = new LibraryViewModel(signalFactoryParameterBinding.get(), libraryModelParameterBinding.get());
    injectMembers(result);
    return result;
  }
  @Override
  public void injectMembers(LibraryViewModel object) {
    object._libraryModel = libraryModelBinding.get();
    object._executor = executorBinding.get();
    object._renditionUtils = renditionUtilsBinding.get();
    object._settingsService = settingsServiceBinding.get();
    object._operationManager = operationManagerBinding.get();
  }
}
