/*
 * Dagger binding that creates HttpUtils instances and fills their HttpUrlConnectionFactory field,
 * which createConnection uses to open every connection. attach must run before get or
 * injectMembers, and getDependencies lists the factory as an injected-field dependency.
 */
package bravimex.hub.utils;

import bravimex.hub.net.HttpUrlConnectionFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class HttpUtils$$InjectAdapter extends Binding<HttpUtils> implements MembersInjector<HttpUtils>, Provider<HttpUtils> {
  private Binding<HttpUrlConnectionFactory> _httpFactory;

  public HttpUtils$$InjectAdapter() {
    // Passes the provide key, the members key, singleton set to true, and the requiring class.
    super("bravimex.hub.utils.HttpUtils", "members/bravimex.hub.utils.HttpUtils", true, HttpUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    _httpFactory = (Binding<HttpUrlConnectionFactory>) linker.requestBinding("bravimex.hub.net.HttpUrlConnectionFactory", HttpUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectableBindings, Set<Binding<?>> injectedBindings) {
    injectedBindings.add(_httpFactory);
  }

  @Override
  public HttpUtils get() {
    HttpUtils result = new HttpUtils();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(HttpUtils object) {
    object._httpFactory = _httpFactory.get();
  }

}
