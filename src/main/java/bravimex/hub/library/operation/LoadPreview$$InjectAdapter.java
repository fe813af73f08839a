/*
 * Dagger adapter that fills the injected fields of a LoadPreview. attach looks up one binding per
 * field, plus the members binding of the Operation superclass. getDependencies reports all of them
 * as member-injection dependencies. injectMembers copies each binding's value into the object and
 * then delegates to the superclass binding, so attach must run first.
 */
package bravimex.hub.library.operation;

import bravimex.hub.distribution.DistributionService;
import bravimex.hub.folioview.controller.FolioViewUtils;
import bravimex.hub.library.model.LibraryModel;

import com.nostra13.universalimageloader.core.ImageLoader;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class LoadPreview$$InjectAdapter extends Binding<LoadPreview> implements MembersInjector<LoadPreview> {
  private Binding<ImageLoader> _imageloader;
  private Binding<DistributionService> _distributionService;
  private Binding<LibraryModel> _libraryModel;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<Operation> supertype;

  public LoadPreview$$InjectAdapter() {
    // No provide key is passed, so this adapter only injects members into a LoadPreview built
    // elsewhere, and false marks it as not a singleton.
    super(null, "members/bravimex.hub.library.operation.LoadPreview", false, LoadPreview.class);
  }

  @Override
  public void attach(Linker linker) {
    _imageloader = (Binding<ImageLoader>) linker.requestBinding("com.nostra13.universalimageloader.core.ImageLoader", LoadPreview.class);
    _distributionService = (Binding<DistributionService>) linker.requestBinding("bravimex.hub.distribution.DistributionService", LoadPreview.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("bravimex.hub.library.model.LibraryModel", LoadPreview.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("bravimex.hub.folioview.controller.FolioViewUtils", LoadPreview.class);
    // Requested by members key so that Operation's own injected fields are filled for LoadPreview
    // instances too.
    supertype = (Binding<Operation>) linker.requestBinding("members/bravimex.hub.library.operation.Operation", LoadPreview.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_imageloader);
    injectMembersBindings.add(_distributionService);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(LoadPreview object) {
    // Overwrites the ImageLoader the LoadPreview constructor took from ImageLoader.getInstance().
    object._imageloader = _imageloader.get();
    object._distributionService = _distributionService.get();
    object._libraryModel = _libraryModel.get();
    object._folioViewUtils = _folioViewUtils.get();
    // Fills the superclass fields, which LoadPreview.postConstruct needs through
    // super.postConstruct, so injection has to finish before postConstruct runs.
    supertype.injectMembers(object);
  }

}
