package bravimex.hub.library.settings;

import bravimex.hub.utils.FileUtils;
import bravimex.hub.utils.PreferencesService;
import bravimex.hub.utils.StorageUtils;
import bravimex.hub.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<StorageSelectorFragment>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Linking the {@code @Inject} fields in StorageSelectorFragment to their bindings.
 * <li>Picking a constructor to use with Dagger's runtime reflection.
 * <li>Reporting this type's injectable dependencies.
 * </ul>
 */
public final class StorageSelectorFragment$$InjectAdapter
    extends Binding<StorageSelectorFragment> implements Provider<StorageSelectorFragment>, MembersInjector<StorageSelectorFragment> {
  private Binding<BackgroundExecutor> _executor;
  private Binding<StorageUtils> _storageUtils;
  private Binding<FileUtils> _fileUtils;
  private Binding<PreferencesService> _preferencesService;

  /** Creates a binding for StorageSelectorFragment. */
  public StorageSelectorFragment$$InjectAdapter() {
    // The arguments are the provider key, the members key, the singleton flag and the class. The
    // flag is false, so each get() builds a new fragment.
    super("bravimex.hub.library.settings.StorageSelectorFragment", "members/bravimex.hub.library.settings.StorageSelectorFragment", false, StorageSelectorFragment.class);
  }

  /** Links to the bindings of dependencies. */
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Keys are fully qualified class names and must match bindings in the graph.
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("bravimex.hub.utils.concurrent.BackgroundExecutor", StorageSelectorFragment.class);
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("bravimex.hub.utils.StorageUtils", StorageSelectorFragment.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("bravimex.hub.utils.FileUtils", StorageSelectorFragment.class);
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("bravimex.hub.utils.PreferencesService", StorageSelectorFragment.class);
  }

  /** Adds the dependencies to {@code injectMembersBindings}. */
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only members bindings are reported because the fragment is built with its no-argument
    // constructor and its fields are injected afterwards.
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_preferencesService);
  }

  /** Returns a new StorageSelectorFragment with its injectable members injected. */
  @Override
  public StorageSelectorFragment get() {
    // The constructor already injects itself from the application graph, and injectMembers then
    // assigns the same fields again.
    StorageSelectorFragment result = new StorageSelectorFragment();
    injectMembers(result);
    return result;
  }

  /** Injects any {@code @Inject} fields in {@code object}. */
  @Override
  public void injectMembers(StorageSelectorFragment object) {
    object._executor = _executor.get();
    object._storageUtils = _storageUtils.get();
    object._fileUtils = _fileUtils.get();
    object._preferencesService = _preferencesService.get();
  }

}
