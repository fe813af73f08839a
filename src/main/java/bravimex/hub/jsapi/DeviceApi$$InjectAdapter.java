/*
 * Supplies DeviceApi objects through Dagger. attach requests DeviceUtils, NetworkUtils,
 * PurchasingServiceFactory and the JsApiService members injector. getDependencies lists the three
 * services as construction dependencies and the members injector separately. get builds DeviceApi
 * from the three services and then applies JsApiService member injection. Every binding field is
 * null until attach runs.
 */
package bravimex.hub.jsapi;

import bravimex.hub.purchasing.PurchasingServiceFactory;
import bravimex.hub.utils.DeviceUtils;
import bravimex.hub.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding that uses constructor injection.
 */
public final class DeviceApi$$InjectAdapter extends Binding<DeviceApi>
    implements MembersInjector<DeviceApi>, Provider<DeviceApi> {
  private Binding<DeviceUtils> deviceUtils;
  private Binding<NetworkUtils> networkUtils;
  private Binding<PurchasingServiceFactory> purchasingServiceFactory;
  private Binding<JsApiService> supertype;

  public DeviceApi$$InjectAdapter() {
    // true marks a singleton binding, matching @Singleton on DeviceApi.
    super("bravimex.hub.jsapi.DeviceApi", "members/bravimex.hub.jsapi.DeviceApi", true, DeviceApi.class);
  }

  @Override
  public void attach(Linker linker) {
    deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("bravimex.hub.utils.DeviceUtils", DeviceApi.class);
    networkUtils = (Binding<NetworkUtils>) linker.requestBinding("bravimex.hub.utils.NetworkUtils", DeviceApi.class);
    purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("bravimex.hub.purchasing.PurchasingServiceFactory", DeviceApi.class);
    // The members/ key asks for JsApiService's field injection rather than a JsApiService
    // instance.
    supertype = (Binding<JsApiService>) linker.requestBinding("members/bravimex.hub.jsapi.JsApiService", DeviceApi.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(deviceUtils);
    getBindings.add(networkUtils);
    getBindings.add(purchasingServiceFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public DeviceApi get() {
    DeviceApi result = new DeviceApi(deviceUtils.get(), networkUtils.get(), purchasingServiceFactory.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DeviceApi object) {
    // DeviceApi declares no injected fields, so only the supertype's members are filled.
    supertype.injectMembers(object);
  }

}
