/*
 * Fills ARApp's injected static fields through Dagger static injection: attach asks the linker for
 * one binding per dependency, and inject then copies each binding's instance into ARApp.
 */
package com.adobe.reader;

import bravimex.hub.image.BitmapPool;
import bravimex.hub.utils.DeviceUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class ARApp$$StaticInjection extends StaticInjection {
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<BitmapPool> _bitmapPool;

    @Override
    public void attach(Linker linker) {
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("bravimex.hub.utils.DeviceUtils", ARApp.class);
        _bitmapPool = (Binding<BitmapPool>) linker.requestBinding("bravimex.hub.image.BitmapPool", ARApp.class);
    }

    @Override
    public void inject() {
        // Must follow attach, because both binding fields stay null until attach has run.
        ARApp._deviceUtils = _deviceUtils.get();
        ARApp._bitmapPool = _bitmapPool.get();
    }
}
