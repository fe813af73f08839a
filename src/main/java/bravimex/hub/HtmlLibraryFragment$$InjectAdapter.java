/*
 * Gives Dagger a binding for HtmlLibraryFragment. attach looks up the three service bindings from
 * the linker, getDependencies reports them as member-injection dependencies, and get or
 * injectMembers copies each binding's instance into the fragment's fields. The binding fields stay
 * null until attach runs, so the linker must attach this adapter before get or injectMembers is
 * called.
 */
package bravimex.hub;

import bravimex.hub.analytics.TrackerServiceUtils;
import bravimex.hub.configuration.SettingsService;
import bravimex.hub.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class HtmlLibraryFragment$$InjectAdapter extends Binding<HtmlLibraryFragment> implements MembersInjector<HtmlLibraryFragment>, Provider<HtmlLibraryFragment> {
  private Binding<PreferencesService> _preferencesService;
  private Binding<SettingsService> _settingsService;
  private Binding<TrackerServiceUtils> _trackerServiceUtils;

  public HtmlLibraryFragment$$InjectAdapter() {
    // The plain class name is the provide key, and the key with the members/ prefix is used for
    // field injection. The false argument marks the binding as not singleton, so each get call
    // builds a new fragment.
    super("bravimex.hub.HtmlLibraryFragment", "members/bravimex.hub.HtmlLibraryFragment", false, HtmlLibraryFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("bravimex.hub.utils.PreferencesService", HtmlLibraryFragment.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("bravimex.hub.configuration.SettingsService", HtmlLibraryFragment.class);
    _trackerServiceUtils = (Binding<TrackerServiceUtils>) linker.requestBinding("bravimex.hub.analytics.TrackerServiceUtils", HtmlLibraryFragment.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three are member-injection dependencies only, because the fragment is built with a
    // no-argument constructor.
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_trackerServiceUtils);
  }

  @Override
  public HtmlLibraryFragment get() {
    HtmlLibraryFragment result = new HtmlLibraryFragment();
    // The fragment's own constructor also injects through the application graph, so the fields are
    // assigned there and again here.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(HtmlLibraryFragment object) {
    object._preferencesService = _preferencesService.get();
    object._settingsService = _settingsService.get();
    object._trackerServiceUtils = _trackerServiceUtils.get();
  }
}
