/*
 * Supplies AuthenticationApi objects through Dagger. attach requests the AuthenticationProvider
 * binding and the JsApiService members injector, and getDependencies reports both. get constructs
 * the object with the provider and then applies JsApiService member injection. Both fields are
 * null until attach has run, so get and injectMembers rely on it running first.
 */
package bravimex.hub.jsapi;

import bravimex.hub.auth.AuthenticationProvider;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding that uses constructor injection.
 */
public final class AuthenticationApi$$InjectAdapter extends Binding<AuthenticationApi>
    implements MembersInjector<AuthenticationApi>, Provider<AuthenticationApi> {
  private Binding<AuthenticationProvider> authenticationProvider;
  private Binding<JsApiService> supertype;

  public AuthenticationApi$$InjectAdapter() {
    // true marks the binding as a singleton, in line with @Singleton on AuthenticationApi.
    super("bravimex.hub.jsapi.AuthenticationApi", "members/bravimex.hub.jsapi.AuthenticationApi", true, AuthenticationApi.class);
  }

  @Override
  public void attach(Linker linker) {
    authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("bravimex.hub.auth.AuthenticationProvider", AuthenticationApi.class);
    supertype = (Binding<JsApiService>) linker.requestBinding("members/bravimex.hub.jsapi.JsApiService", AuthenticationApi.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(authenticationProvider);
    injectMembersBindings.add(supertype);
  }

  @Override
  public AuthenticationApi get() {
    AuthenticationApi result = new AuthenticationApi(authenticationProvider.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AuthenticationApi object) {
    // AuthenticationApi has no injected fields of its own, so member injection covers only the
    // supertype's fields.
    supertype.injectMembers(object);
  }

}
