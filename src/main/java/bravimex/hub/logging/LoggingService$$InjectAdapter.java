package bravimex.hub.logging;

import bravimex.hub.configuration.SettingsService;
import bravimex.hub.utils.DeviceUtils;
import bravimex.hub.utils.HttpUtils;
import bravimex.hub.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<LoggingService>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Linking the {@code @Inject} fields in LoggingService to their bindings.
 * <li>Picking a constructor to use with Dagger's runtime reflection.
 * <li>Reporting this type's injectable dependencies.
 * </ul>
 */
public final class LoggingService$$InjectAdapter
    extends Binding<LoggingService> implements Provider<LoggingService>, MembersInjector<LoggingService> {
  private Binding<SettingsService> _settingsService;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<HttpUtils> _httpUtils;
  private Binding<BackgroundExecutor> _backgroundExecutor;

  /** Creates a binding for LoggingService. */
  public LoggingService$$InjectAdapter() {
    // The singleton flag is true, matching @Singleton, so the graph keeps a single instance.
    super("bravimex.hub.logging.LoggingService", "members/bravimex.hub.logging.LoggingService", true, LoggingService.class);
  }

  /** Links to the bindings of dependencies. */
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Keys are fully qualified class names and are resolved against the graph.
    _settingsService = (Binding<SettingsService>) linker.requestBinding("bravimex.hub.configuration.SettingsService", LoggingService.class);
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("bravimex.hub.utils.DeviceUtils", LoggingService.class);
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("bravimex.hub.utils.HttpUtils", LoggingService.class);
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("bravimex.hub.utils.concurrent.BackgroundExecutor", LoggingService.class);
  }

  /** Adds the dependencies to {@code injectMembersBindings}. */
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only members bindings are reported because the constructor takes no arguments and every
    // dependency is a field.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_backgroundExecutor);
  }

  /** Returns a new LoggingService with its injectable members injected. */
  @Override
  public LoggingService get() {
    // The @Inject constructor is empty, so the instance has no dependencies until injectMembers
    // runs.
    LoggingService result = new LoggingService();
    injectMembers(result);
    return result;
  }

  /** Injects any {@code @Inject} fields in {@code object}. */
  @Override
  public void injectMembers(LoggingService object) {
    object._settingsService = _settingsService.get();
    object._deviceUtils = _deviceUtils.get();
    object._httpUtils = _httpUtils.get();
    object._backgroundExecutor = _backgroundExecutor.get();
  }

}
