/*
 * Dagger binding that supplies StreamFactory through its no-argument constructor; the true
 * argument marks it as a singleton binding.
 */
package bravimex.hub.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class StreamFactory$$InjectAdapter extends Binding<StreamFactory> implements Provider<StreamFactory> {
  public StreamFactory$$InjectAdapter() {
    super("bravimex.hub.utils.factories.StreamFactory", "members/bravimex.hub.utils.factories.StreamFactory", true, StreamFactory.class);
  }

  @Override
  public StreamFactory get() {
    return new StreamFactory();
  }

}
