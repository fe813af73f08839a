/*
 * Dagger binding that supplies SignalFactory. It has no injected fields, so get only calls the
 * no-argument constructor.
 */
package bravimex.hub.signal;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<SignalFactory>} which also implements provider
 * for {@link SignalFactory}.
 *
 */
public final class SignalFactory$$InjectAdapter extends Binding<SignalFactory> implements Provider<SignalFactory> {
  public SignalFactory$$InjectAdapter() {
    // The true argument marks the binding as a singleton.
    super("bravimex.hub.signal.SignalFactory", "members/bravimex.hub.signal.SignalFactory", true, SignalFactory.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SignalFactory get() {
    SignalFactory result = new SignalFactory();
    return result;
  }

}
