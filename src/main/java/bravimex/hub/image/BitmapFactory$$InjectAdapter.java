/*
 * Lets Dagger's object graph build a BitmapFactory and fill its six injected fields. The linker
 * first calls attach, which looks up one binding per field by type key. getDependencies then
 * reports those bindings so the graph can check and link them. Finally get or injectMembers pulls
 * a value from each binding. attach must run before either of them, since the binding fields start
 * out null.
 */
package bravimex.hub.image;

import bravimex.hub.configuration.SettingsService;
import bravimex.hub.content.MemoryManager;
import bravimex.hub.folioview.model.FolioViewModel;
import bravimex.hub.utils.BitmapUtils;
import bravimex.hub.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class BitmapFactory$$InjectAdapter extends Binding<BitmapFactory> implements MembersInjector<BitmapFactory>, Provider<BitmapFactory> {
  private Binding<FileUtils> _fileUtils;
  private Binding<SettingsService> _settingService;
  private Binding<BitmapUtils> _bitmapUtils;
  private Binding<BitmapPool> _bitmapPool;
  private Binding<FolioViewModel> _model;
  private Binding<MemoryManager> _memoryManager;

  public BitmapFactory$$InjectAdapter() {
    // The two keys name the provided type and its members injection; true marks the binding as a
    // singleton, matching the class annotation.
    super("bravimex.hub.image.BitmapFactory", "members/bravimex.hub.image.BitmapFactory", true, BitmapFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each request names BitmapFactory as the requester, so a missing binding is reported against
    // that class.
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("bravimex.hub.utils.FileUtils", BitmapFactory.class);
    _settingService = (Binding<SettingsService>) linker.requestBinding("bravimex.hub.configuration.SettingsService", BitmapFactory.class);
    _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("bravimex.hub.utils.BitmapUtils", BitmapFactory.class);
    _bitmapPool = (Binding<BitmapPool>) linker.requestBinding("bravimex.hub.image.BitmapPool", BitmapFactory.class);
    _model = (Binding<FolioViewModel>) linker.requestBinding("bravimex.hub.folioview.model.FolioViewModel", BitmapFactory.class);
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("bravimex.hub.content.MemoryManager", BitmapFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectableBindings, Set<Binding<?>> dependencies) {
    // injectableBindings is left untouched; only the six field bindings are declared as
    // dependencies.
    dependencies.add(_fileUtils);
    dependencies.add(_settingService);
    dependencies.add(_bitmapUtils);
    dependencies.add(_bitmapPool);
    dependencies.add(_model);
    dependencies.add(_memoryManager);
  }

  @Override
  public BitmapFactory get() {
    // The constructor already runs the application graph's inject, and the fields are then set
    // again here from these bindings.
    BitmapFactory result = new BitmapFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(BitmapFactory object) {
    object._fileUtils = _fileUtils.get();
    object._settingService = _settingService.get();
    object._bitmapUtils = _bitmapUtils.get();
    object._bitmapPool = _bitmapPool.get();
    object._model = _model.get();
    object._memoryManager = _memoryManager.get();
  }
}
