/*
 * Dagger binding that supplies ScrollerFactory by calling its empty constructor; the true argument
 * makes the binding hand out one shared instance.
 */
package bravimex.hub.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ScrollerFactory$$InjectAdapter extends Binding<ScrollerFactory> implements Provider<ScrollerFactory> {
  public ScrollerFactory$$InjectAdapter() {
    super("bravimex.hub.utils.factories.ScrollerFactory", "members/bravimex.hub.utils.factories.ScrollerFactory", true, ScrollerFactory.class);
  }

  @Override
  public ScrollerFactory get() {
    return new ScrollerFactory();
  }

}
