package com.adobe.reader;

import bravimex.hub.image.BitmapPool;

/**
 * Project glue between the PDF library's ARApp and the app's BitmapPool: the library's memory
 * events empty the pool of its free bitmaps.
 */
public class ARBitmapPool {

    private final BitmapPool _bitmapPool;

    public ARBitmapPool(BitmapPool bitmapPool) {
        _bitmapPool = bitmapPool;
    }

    /**
     * Called when the PDF library closes.
     */
    public void clear() {
        _bitmapPool.drain();
    }

    /**
     * Called before another PDF document opens: the free bitmaps sized for the last one go.
     */
    public void onNewPDFDocument() {
        _bitmapPool.drain();
    }

    public void releaseResource() {
        _bitmapPool.releaseResources(false);
    }
}
