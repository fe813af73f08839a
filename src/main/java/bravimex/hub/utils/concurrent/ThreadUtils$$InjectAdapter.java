/*
 * Dagger binding that builds ThreadUtils with its no-argument constructor; the true argument marks
 * it as a singleton binding.
 */
package bravimex.hub.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ThreadUtils$$InjectAdapter extends Binding<ThreadUtils> implements Provider<ThreadUtils> {
  public ThreadUtils$$InjectAdapter() {
    super("bravimex.hub.utils.concurrent.ThreadUtils", "members/bravimex.hub.utils.concurrent.ThreadUtils", true, ThreadUtils.class);
  }

  @Override
  public ThreadUtils get() {
    return new ThreadUtils();
  }

}
