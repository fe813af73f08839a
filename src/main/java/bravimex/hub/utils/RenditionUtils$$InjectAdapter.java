/*
 * Lets Dagger build and field-inject RenditionUtils. attach looks up bindings for its three
 * dependencies by key, and getDependencies reports them to the graph. get creates an instance
 * whose fields injectMembers then fills. attach must run before get or injectMembers, because the
 * binding fields stay null until it does.
 */
package bravimex.hub.utils;

import bravimex.hub.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding to inject fields and methods. This binding's class name is the name of
 * the target class suffixed with "$$InjectAdapter". This is necessary because
 * Dagger adapters are loaded at runtime by convention.
 */
public final class RenditionUtils$$InjectAdapter extends Binding<RenditionUtils> implements MembersInjector<RenditionUtils>, Provider<RenditionUtils> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<LibraryModel> _libraryModel;
  private Binding<FolioDescriptorUtils> _folioDescriptorUtils;

  public RenditionUtils$$InjectAdapter() {
    // The first key is the one other bindings request this type by, and the second is its
    // members-injection key. true marks the binding as a singleton, matching the @Singleton on
    // RenditionUtils.
    super("bravimex.hub.utils.RenditionUtils", "members/bravimex.hub.utils.RenditionUtils", true, RenditionUtils.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("bravimex.hub.utils.DeviceUtils", RenditionUtils.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("bravimex.hub.library.model.LibraryModel", RenditionUtils.class);
    _folioDescriptorUtils = (Binding<FolioDescriptorUtils>) linker.requestBinding("bravimex.hub.utils.FolioDescriptorUtils", RenditionUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectedBindings) {
    // All three go into injectedBindings, not getBindings, because they are set on fields after
    // construction rather than passed to the constructor.
    injectedBindings.add(_deviceUtils);
    injectedBindings.add(_libraryModel);
    injectedBindings.add(_folioDescriptorUtils);
  }

  @Override
  public RenditionUtils get() {
    RenditionUtils result = new RenditionUtils();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(RenditionUtils object) {
    object._deviceUtils = _deviceUtils.get();
    object._libraryModel = _libraryModel.get();
    object._folioDescriptorUtils = _folioDescriptorUtils.get();
  }
}
