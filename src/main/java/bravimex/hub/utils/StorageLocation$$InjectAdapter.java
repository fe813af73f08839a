package bravimex.hub.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding to inject fields and methods. This binding's class name is the name of
 * the target class suffixed with "$$InjectAdapter". This is necessary because
 * Dagger adapters are loaded at runtime by convention.
 */
public final class StorageLocation$$InjectAdapter extends Binding<StorageLocation> implements MembersInjector<StorageLocation> {
  private Binding<StorageUtils> _storageUtils;
  private Binding<FileUtils> _fileUtils;

  public StorageLocation$$InjectAdapter() {
    // No provide key and not a singleton: this binding only injects members, since the
    // constructors take arguments and call inject(this) themselves.
    super(null, "members/bravimex.hub.utils.StorageLocation", false, StorageLocation.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Keys are fully qualified class names and must match bindings present in the graph.
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("bravimex.hub.utils.StorageUtils", StorageLocation.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("bravimex.hub.utils.FileUtils", StorageLocation.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectedBindings) {
    injectedBindings.add(_storageUtils);
    injectedBindings.add(_fileUtils);
  }

  @Override
  public void injectMembers(StorageLocation object) {
    object._storageUtils = _storageUtils.get();
    object._fileUtils = _fileUtils.get();
  }
}
