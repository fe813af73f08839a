/*
 * Dagger binding that builds PurchasingServiceFactory instances and fills their two injected
 * fields. The linker first calls attach to resolve the SettingsService and LoggingService
 * bindings. getDependencies then reports both as members-injection dependencies. get constructs
 * the factory with its no-argument constructor and passes it to injectMembers. attach must run
 * before get or injectMembers, because both read the bindings it stores.
 */
package bravimex.hub.purchasing;

import bravimex.hub.configuration.SettingsService;
import bravimex.hub.logging.LoggingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<PurchasingServiceFactory>} which also implements provider
 * and members injector for {@link PurchasingServiceFactory}.
 *
 */
public final class PurchasingServiceFactory$$InjectAdapter extends Binding<PurchasingServiceFactory> implements MembersInjector<PurchasingServiceFactory>, Provider<PurchasingServiceFactory> {
  private Binding<SettingsService> _settingsService;
  private Binding<LoggingService> _loggingService;

  public PurchasingServiceFactory$$InjectAdapter() {
    // Passes the provide key, the members key, true to mark the binding as a singleton, and the
    // class that requests the dependencies.
    super("bravimex.hub.purchasing.PurchasingServiceFactory", "members/bravimex.hub.purchasing.PurchasingServiceFactory", true, PurchasingServiceFactory.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void attach(Linker linker) {
    _settingsService = (Binding<SettingsService>) linker.requestBinding("bravimex.hub.configuration.SettingsService", PurchasingServiceFactory.class);
    _loggingService = (Binding<LoggingService>) linker.requestBinding("bravimex.hub.logging.LoggingService", PurchasingServiceFactory.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_loggingService);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PurchasingServiceFactory get() {
    PurchasingServiceFactory result = new PurchasingServiceFactory();
    injectMembers(result);
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void injectMembers(PurchasingServiceFactory object) {
    // Each call takes the current instance from an attached binding and writes it directly into
    // the factory's package-visible field.
    object._settingsService = _settingsService.get();
    object._loggingService = _loggingService.get();
  }

}
