/*
 * Lets Dagger supply HttpUrlConnectionFactory by calling its no-argument constructor; no other
 * bindings are requested, so there is no attach step.
 */
package bravimex.hub.net;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger binding that provides HttpUrlConnectionFactory instances.
 */
public final class HttpUrlConnectionFactory$$InjectAdapter extends Binding<HttpUrlConnectionFactory> implements Provider<HttpUrlConnectionFactory> {

  public HttpUrlConnectionFactory$$InjectAdapter() {
    // The true flag marks this binding as a singleton, matching the @Singleton annotation on the
    // factory.
    super("bravimex.hub.net.HttpUrlConnectionFactory", "members/bravimex.hub.net.HttpUrlConnectionFactory", true, HttpUrlConnectionFactory.class);
  }

  @Override
  public HttpUrlConnectionFactory get() {
    HttpUrlConnectionFactory result = new HttpUrlConnectionFactory();
    return result;
  }

}
