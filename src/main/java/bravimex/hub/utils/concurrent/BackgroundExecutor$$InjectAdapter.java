/*
 * Dagger binding that supplies BackgroundExecutor by calling its no-argument constructor; the true
 * argument marks the binding as a singleton, so one instance is shared.
 */
package bravimex.hub.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class BackgroundExecutor$$InjectAdapter extends Binding<BackgroundExecutor> implements Provider<BackgroundExecutor> {
  public BackgroundExecutor$$InjectAdapter() {
    super("bravimex.hub.utils.concurrent.BackgroundExecutor", "members/bravimex.hub.utils.concurrent.BackgroundExecutor", true, BackgroundExecutor.class);
  }

  @Override
  public BackgroundExecutor get() {
    return new BackgroundExecutor();
  }

}
