/*
 * Dagger binding that creates FolioDescriptorUtils instances and fills their LibraryModel field.
 * attach must run first to resolve the LibraryModel binding, and getDependencies lists it as an
 * injected-field dependency. get builds a new instance and then passes it to injectMembers, which
 * sets the field from the resolved binding.
 */
package bravimex.hub.utils;

import bravimex.hub.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FolioDescriptorUtils$$InjectAdapter extends Binding<FolioDescriptorUtils> implements MembersInjector<FolioDescriptorUtils>, Provider<FolioDescriptorUtils> {
  private Binding<LibraryModel> _libraryModel;

  public FolioDescriptorUtils$$InjectAdapter() {
    // Passes the provide key, the members key, singleton set to true, and the requiring class.
    super("bravimex.hub.utils.FolioDescriptorUtils", "members/bravimex.hub.utils.FolioDescriptorUtils", true, FolioDescriptorUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("bravimex.hub.library.model.LibraryModel", FolioDescriptorUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectableBindings, Set<Binding<?>> injectedBindings) {
    injectedBindings.add(_libraryModel);
  }

  @Override
  public FolioDescriptorUtils get() {
    FolioDescriptorUtils result = new FolioDescriptorUtils();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FolioDescriptorUtils object) {
    object._libraryModel = _libraryModel.get();
  }

}
