/*
 * Dagger binding that supplies FolioViewUtils by calling its no-argument constructor, with no
 * member injection.
 */
package bravimex.hub.folioview.controller;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<FolioViewUtils>} implementation which satisfies JIT bindings
 * from Dagger.
 */
public final class FolioViewUtils$$InjectAdapter extends Binding<FolioViewUtils> implements Provider<FolioViewUtils> {
  public FolioViewUtils$$InjectAdapter() {
    // Registers the provide and members keys for FolioViewUtils and passes true to mark the
    // binding as a singleton.
    super("bravimex.hub.folioview.controller.FolioViewUtils", "members/bravimex.hub.folioview.controller.FolioViewUtils", true, FolioViewUtils.class);
  }

  @Override
  public FolioViewUtils get() {
    return new FolioViewUtils();
  }
}
