/*
 * Provides Dagger members injection for OverlayTracker. attach asks the linker for the
 * FolioViewUtils and TrackerService bindings, getDependencies reports both as members-injection
 * dependencies, and injectMembers copies their current values into the tracker's fields. attach
 * must run before injectMembers, because both binding fields stay null until then.
 */
package bravimex.hub.analytics.overlays;

import bravimex.hub.analytics.TrackerService;
import bravimex.hub.folioview.controller.FolioViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class OverlayTracker$$InjectAdapter extends Binding<OverlayTracker> implements MembersInjector<OverlayTracker> {
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<TrackerService> _trackerService;

  public OverlayTracker$$InjectAdapter() {
    super(null, "members/bravimex.hub.analytics.overlays.OverlayTracker", NOT_SINGLETON, OverlayTracker.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("bravimex.hub.folioview.controller.FolioViewUtils", OverlayTracker.class);
    _trackerService = (Binding<TrackerService>) linker.requestBinding("bravimex.hub.analytics.TrackerService", OverlayTracker.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_trackerService);
  }

  @Override
  public void injectMembers(OverlayTracker object) {
    // This writes the package-private field directly, so the adapter has to stay in the same
    // package as OverlayTracker.
    object._folioViewUtils = _folioViewUtils.get();
    object._trackerService = _trackerService.get();
  }
}
