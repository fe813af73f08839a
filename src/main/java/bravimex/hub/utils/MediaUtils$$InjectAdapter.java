/*
 * Dagger binding for MediaUtils, marked singleton; there are no injected fields, so get only calls
 * the constructor.
 */
package bravimex.hub.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class MediaUtils$$InjectAdapter extends Binding<MediaUtils> implements Provider<MediaUtils> {

  public MediaUtils$$InjectAdapter() {
    super("bravimex.hub.utils.MediaUtils", "members/bravimex.hub.utils.MediaUtils", true, MediaUtils.class);
  }

  @Override
  public MediaUtils get() {
    return new MediaUtils();
  }

}
