/*
 * Looks up the BitmapPool binding in attach and writes the pool into MuPdfLibrary's static field
 * in inject, so attach must run first.
 */
package bravimex.hub.pdf;

import bravimex.hub.image.BitmapPool;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Dagger static injection of the BitmapPool used by MuPdfLibrary.
 */
public final class MuPdfLibrary$$StaticInjection extends StaticInjection {
  private Binding<BitmapPool> _bitmapPool;

  @Override
  public void attach(Linker linker) {
    _bitmapPool = (Binding<BitmapPool>) linker.requestBinding("bravimex.hub.image.BitmapPool", MuPdfLibrary.class);
  }

  @Override
  public void inject() {
    // The field is static, so every MuPdfLibrary instance and the documents it creates share this
    // pool.
    MuPdfLibrary._bitmapPool = _bitmapPool.get();
  }
}
