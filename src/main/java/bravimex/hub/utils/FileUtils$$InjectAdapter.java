/*
 * Dagger binding for FileUtils, marked singleton; there are no injected fields, so get only calls
 * the constructor.
 */
package bravimex.hub.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class FileUtils$$InjectAdapter extends Binding<FileUtils> implements Provider<FileUtils> {

  public FileUtils$$InjectAdapter() {
    super("bravimex.hub.utils.FileUtils", "members/bravimex.hub.utils.FileUtils", true, FileUtils.class);
  }

  @Override
  public FileUtils get() {
    return new FileUtils();
  }

}
