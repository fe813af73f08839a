/*
 * Holds the DeviceUtils binding for BitmapFactory's static field: attach resolves it by key, and
 * inject, which must come after, stores its value in that shared static.
 */
package bravimex.hub.image;

import bravimex.hub.utils.DeviceUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class BitmapFactory$$StaticInjection extends StaticInjection {
  private Binding<DeviceUtils> _deviceUtils;

  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("bravimex.hub.utils.DeviceUtils", BitmapFactory.class);
  }

  @Override
  public void inject() {
    BitmapFactory._deviceUtils = _deviceUtils.get();
  }
}
