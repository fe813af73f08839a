/*
 * Supplies AnalyticsApi objects through Dagger. attach looks up a TrackerService binding and the
 * members injector for JsApiService. getDependencies reports them as a construction dependency and
 * a member dependency. get builds the object with the tracker and then runs the JsApiService
 * member injection on it. attach must run first, because both binding fields stay null until it
 * does.
 */
package bravimex.hub.jsapi;

import bravimex.hub.analytics.TrackerService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding that uses constructor injection.
 */
public final class AnalyticsApi$$InjectAdapter extends Binding<AnalyticsApi>
    implements MembersInjector<AnalyticsApi>, Provider<AnalyticsApi> {
  private Binding<TrackerService> trackerService;
  private Binding<JsApiService> supertype;

  public AnalyticsApi$$InjectAdapter() {
    // The first key serves instance requests and the members/ key serves member-only injection.
    // true marks the binding as a singleton, matching @Singleton on AnalyticsApi.
    super("bravimex.hub.jsapi.AnalyticsApi", "members/bravimex.hub.jsapi.AnalyticsApi", true, AnalyticsApi.class);
  }

  @Override
  public void attach(Linker linker) {
    trackerService = (Binding<TrackerService>) linker.requestBinding("bravimex.hub.analytics.TrackerService", AnalyticsApi.class);
    supertype = (Binding<JsApiService>) linker.requestBinding("members/bravimex.hub.jsapi.JsApiService", AnalyticsApi.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(trackerService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public AnalyticsApi get() {
    AnalyticsApi result = new AnalyticsApi(trackerService.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AnalyticsApi object) {
    supertype.injectMembers(object);
  }

}
