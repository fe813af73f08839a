/*
 * Dagger binding for SdcardBrowserActivity. attach asks the linker for the TrackerService and
 * FolioOpenController bindings and for the members injector of DpsActivity. attach must run before
 * get or injectMembers, because the fields stay null until then. get builds a new activity on
 * every call, fills its two fields, and then lets the superclass injector fill the fields
 * inherited from DpsActivity.
 */
package bravimex.hub.placeholder;

import bravimex.hub.analytics.TrackerService;
import bravimex.hub.library.FolioOpenController;
import bravimex.hub.utils.DpsActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing this class, created by the annotation processor.
 */
public final class SdcardBrowserActivity$$InjectAdapter extends Binding<SdcardBrowserActivity> implements MembersInjector<SdcardBrowserActivity>, Provider<SdcardBrowserActivity> {
  private Binding<TrackerService> _trackerService;
  private Binding<FolioOpenController> _folioOpenController;
  private Binding<DpsActivity> supertype;

  public SdcardBrowserActivity$$InjectAdapter() {
    // The first key serves get and the second serves member injection; NOT_SINGLETON makes each
    // get call build a new instance.
    super("bravimex.hub.placeholder.SdcardBrowserActivity", "members/bravimex.hub.placeholder.SdcardBrowserActivity", NOT_SINGLETON, SdcardBrowserActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    _trackerService = (Binding<TrackerService>) linker.requestBinding("bravimex.hub.analytics.TrackerService", SdcardBrowserActivity.class);
    _folioOpenController = (Binding<FolioOpenController>) linker.requestBinding("bravimex.hub.library.FolioOpenController", SdcardBrowserActivity.class);
    // Requested by the members key, so only the superclass's field injection is reused, not a way
    // to construct DpsActivity.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/bravimex.hub.utils.DpsActivity", SdcardBrowserActivity.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three are member-injection dependencies, and none is a get dependency because the
    // constructor takes no arguments.
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(_folioOpenController);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SdcardBrowserActivity get() {
    // Built with the no-argument constructor, then filled through the same path as external member
    // injection.
    SdcardBrowserActivity result = new SdcardBrowserActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SdcardBrowserActivity object) {
    // The activity's own fields are set first, and the superclass members after them.
    object._trackerService = _trackerService.get();
    object._folioOpenController = _folioOpenController.get();
    supertype.injectMembers(object);
  }

}
