/*
 * Gives Dagger's object graph NotificationHelper instances through get; with no dependencies, it
 * needs no linking step.
 */
package bravimex.hub.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<NotificationHelper>} implementation which satisfies
 * Dagger's infrastructure requirements.
 */
public final class NotificationHelper$$InjectAdapter extends Binding<NotificationHelper> implements Provider<NotificationHelper> {
  public NotificationHelper$$InjectAdapter() {
    // The true flag marks this binding as a singleton.
    super("bravimex.hub.utils.NotificationHelper", "members/bravimex.hub.utils.NotificationHelper", true, NotificationHelper.class);
  }

  @Override
  public NotificationHelper get() {
    return new NotificationHelper();
  }
}
