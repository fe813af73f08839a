/*
 * Dagger binding that builds ViewFactory with its empty constructor; the true argument marks the
 * binding as a singleton.
 */
package bravimex.hub.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ViewFactory$$InjectAdapter extends Binding<ViewFactory> implements Provider<ViewFactory> {
  public ViewFactory$$InjectAdapter() {
    super("bravimex.hub.utils.factories.ViewFactory", "members/bravimex.hub.utils.factories.ViewFactory", true, ViewFactory.class);
  }

  @Override
  public ViewFactory get() {
    return new ViewFactory();
  }

}
