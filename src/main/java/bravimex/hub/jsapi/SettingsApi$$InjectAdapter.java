package bravimex.hub.jsapi;

import bravimex.hub.analytics.TrackerService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SettingsApi$$InjectAdapter extends Binding<SettingsApi> implements MembersInjector<SettingsApi>, Provider<SettingsApi> {
  private Binding<TrackerService> trackerService;
  private Binding<JsApiService> supertype;

  public SettingsApi$$InjectAdapter() {
    // The false argument marks this binding as not a singleton, so every get() builds a new
    // SettingsApi.
    super("bravimex.hub.jsapi.SettingsApi", "members/bravimex.hub.jsapi.SettingsApi", false, SettingsApi.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    trackerService = (Binding<TrackerService>)linker.requestBinding("bravimex.hub.analytics.TrackerService", SettingsApi.class);
    supertype = (Binding<JsApiService>)linker.requestBinding("members/bravimex.hub.jsapi.JsApiService", SettingsApi.class, false, true);
  }

  /**
   * Used internally get dependencies according to the object graph.
   */
  @Override

  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // TrackerService is a constructor argument, so it goes in the get set, not the members set.
    getBindings.add(trackerService);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns the fully provisioned instance satisfying this binding.
   */
  @Override
  public SettingsApi get() {
    // The constructor runs before member injection, so base-class fields are still unset inside
    // it.
    SettingsApi result = new SettingsApi(trackerService.get());
    injectMembers(result);
    return result;
  }

  /**
   * Injects any member fields annotated with @Inject.
   */
  @Override
  public void injectMembers(SettingsApi object) {
    supertype.injectMembers(object);
  }

}
