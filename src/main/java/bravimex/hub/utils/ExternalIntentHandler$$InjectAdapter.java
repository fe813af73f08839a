/*
 * Dagger binding that creates ExternalIntentHandler instances and fills their TrackerService
 * field. The linker calls attach first to resolve the TrackerService binding, and getDependencies
 * reports it as an injected-field dependency. get and injectMembers read from that binding, so
 * neither works before attach.
 */
package bravimex.hub.utils;

import bravimex.hub.analytics.TrackerService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ExternalIntentHandler$$InjectAdapter extends Binding<ExternalIntentHandler> implements MembersInjector<ExternalIntentHandler>, Provider<ExternalIntentHandler> {
  private Binding<TrackerService> _trackerService;

  public ExternalIntentHandler$$InjectAdapter() {
    // Passes the provide key, the members key, singleton set to true, and the class that requires
    // the binding.
    super("bravimex.hub.utils.ExternalIntentHandler", "members/bravimex.hub.utils.ExternalIntentHandler", true, ExternalIntentHandler.class);
  }

  @Override
  public void attach(Linker linker) {
    _trackerService = (Binding<TrackerService>) linker.requestBinding("bravimex.hub.analytics.TrackerService", ExternalIntentHandler.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectableBindings, Set<Binding<?>> injectedBindings) {
    injectedBindings.add(_trackerService);
  }

  @Override
  public ExternalIntentHandler get() {
    ExternalIntentHandler result = new ExternalIntentHandler();
    // The constructor already injects itself through the application graph, so this sets the field
    // a second time.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ExternalIntentHandler object) {
    object._trackerService = _trackerService.get();
  }

}
