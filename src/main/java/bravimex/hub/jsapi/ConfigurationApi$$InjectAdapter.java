/*
 * Supplies ConfigurationApi objects through Dagger. attach requests bindings for DeviceUtils,
 * ExternalIntentHandler and the JsApiService members injector. getDependencies reports the first
 * two as construction dependencies and the third as a member dependency. get passes DeviceUtils
 * and ExternalIntentHandler to the constructor in that order and then applies JsApiService member
 * injection. attach must have run before get.
 */
package bravimex.hub.jsapi;

import bravimex.hub.utils.DeviceUtils;
import bravimex.hub.utils.ExternalIntentHandler;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding that uses constructor injection.
 */
public final class ConfigurationApi$$InjectAdapter extends Binding<ConfigurationApi>
    implements MembersInjector<ConfigurationApi>, Provider<ConfigurationApi> {
  private Binding<DeviceUtils> deviceUtils;
  private Binding<ExternalIntentHandler> externalIntentHandler;
  private Binding<JsApiService> supertype;

  public ConfigurationApi$$InjectAdapter() {
    // false means the binding is not a singleton, so each get builds a new ConfigurationApi,
    // matching the class's lack of @Singleton.
    super("bravimex.hub.jsapi.ConfigurationApi", "members/bravimex.hub.jsapi.ConfigurationApi", false, ConfigurationApi.class);
  }

  @Override
  public void attach(Linker linker) {
    deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("bravimex.hub.utils.DeviceUtils", ConfigurationApi.class);
    externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("bravimex.hub.utils.ExternalIntentHandler", ConfigurationApi.class);
    supertype = (Binding<JsApiService>) linker.requestBinding("members/bravimex.hub.jsapi.JsApiService", ConfigurationApi.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(deviceUtils);
    getBindings.add(externalIntentHandler);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ConfigurationApi get() {
    ConfigurationApi result = new ConfigurationApi(deviceUtils.get(), externalIntentHandler.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ConfigurationApi object) {
    supertype.injectMembers(object);
  }

}
