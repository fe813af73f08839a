/*
 * Fills the static DeviceUtils field of FolioViewUtils through Dagger. attach resolves the binding
 * from the linker, and inject, which must run after attach, stores the bound instance in the
 * field.
 */
package bravimex.hub.folioview.controller;

import bravimex.hub.utils.DeviceUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class FolioViewUtils$$StaticInjection extends StaticInjection {
  private Binding<DeviceUtils> _deviceUtils;

  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("bravimex.hub.utils.DeviceUtils", FolioViewUtils.class);
  }

  @Override
  public void inject() {
    FolioViewUtils._deviceUtils = _deviceUtils.get();
  }
}
