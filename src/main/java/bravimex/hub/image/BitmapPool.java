package bravimex.hub.image;

import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.foliomodel.Dimension;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Iterator;
import java.util.LinkedList;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Hands out bitmaps as RefCountedBitmaps and keeps the ones whose last reference was released, so
 * a later request of the same size and config reuses them instead of allocating. The free bitmaps
 * are capped at an eighth of the heap; the oldest are recycled first.
 */
@Singleton
public class BitmapPool {

	/**
	 * Free bitmaps, least recently released first.
	 */
	private final LinkedList<Bitmap> _freeBitmaps = new LinkedList<Bitmap>();
	private long _freeBytes = 0;
	private final long _maxFreeBytes = Runtime.getRuntime().maxMemory() / 8;

	@Inject
	public BitmapPool() {
	}

	/**
	 * Returns a bitmap of the given size and config with one reference: a free one when the pool
	 * has one, else a new one. Returns null only when memory runs out even after draining the pool.
	 * Unless clear is set, a reused bitmap keeps its old pixels.
	 */
	public synchronized RefCountedBitmap getBitmap(Dimension dimension, Bitmap.Config config, boolean clear) {
		for (Iterator<Bitmap> it = _freeBitmaps.iterator(); it.hasNext();) {
			Bitmap bitmap = it.next();
			if (bitmap.getWidth() == dimension.width && bitmap.getHeight() == dimension.height && bitmap.getConfig() == config) {
				it.remove();
				_freeBytes -= bitmap.getByteCount();
				if (clear) {
					bitmap.eraseColor(Color.TRANSPARENT);
				}
				return new RefCountedBitmap(this, bitmap, null);
			}
		}

		if (!canCreateBitmap(dimension.width, dimension.height, config)) {
			drain();
		}
		Bitmap bitmap;
		try {
			bitmap = Bitmap.createBitmap(dimension.width, dimension.height, config);
		} catch (OutOfMemoryError e) {
			drain();
			try {
				bitmap = Bitmap.createBitmap(dimension.width, dimension.height, config);
			} catch (OutOfMemoryError e2) {
				DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap out of memory for %s", dimension);
				return null;
			}
		}
		return new RefCountedBitmap(this, bitmap, null);
	}

	/**
	 * Puts a bitmap the caller made under ref counting, with one reference. A null bitmap gives null.
	 */
	public RefCountedBitmap refCountBitmap(Bitmap bitmap, android.graphics.BitmapFactory.Options options) {
		return bitmap == null ? null : new RefCountedBitmap(this, bitmap, options);
	}

	public RefCountedPdfBitmap refCountPdfBitmap(Bitmap bitmap, android.graphics.BitmapFactory.Options options) {
		return bitmap == null ? null : new RefCountedPdfBitmap(this, bitmap, options);
	}

	/**
	 * Whether the heap has room for a new bitmap of this size and config.
	 */
	public boolean canCreateBitmap(int width, int height, Bitmap.Config config) {
		Runtime runtime = Runtime.getRuntime();
		long used = runtime.totalMemory() - runtime.freeMemory();
		return used + (long) width * height * bytesPerPixel(config) <= runtime.maxMemory();
	}

	/**
	 * Recycles every free bitmap.
	 */
	public synchronized void drain() {
		DpsLog.d(DpsLogCategory.BITMAP_POOLING, "BitmapPool.drain %d bitmaps, %d bytes", _freeBitmaps.size(), _freeBytes);
		for (Bitmap bitmap : _freeBitmaps) {
			bitmap.recycle();
		}
		_freeBitmaps.clear();
		_freeBytes = 0;
	}

	public void releaseResources(boolean onLowMemory) {
		DpsLog.d(DpsLogCategory.BITMAP_POOLING, "BitmapPool.releaseResources(onLowMemory=%s)", onLowMemory);
		drain();
	}

	/**
	 * Called by RefCountedBitmap when its last reference is released. Only mutable bitmaps can be
	 * decoded or drawn into again, so only those are kept.
	 */
	synchronized void returnBitmap(Bitmap bitmap) {
		if (!bitmap.isMutable() || bitmap.isRecycled()) {
			return;
		}
		_freeBitmaps.add(bitmap);
		_freeBytes += bitmap.getByteCount();
		while (_freeBytes > _maxFreeBytes && !_freeBitmaps.isEmpty()) {
			Bitmap oldest = _freeBitmaps.removeFirst();
			_freeBytes -= oldest.getByteCount();
			oldest.recycle();
		}
	}

	private static int bytesPerPixel(Bitmap.Config config) {
		if (config == Bitmap.Config.ALPHA_8) {
			return 1;
		} else if (config == Bitmap.Config.RGB_565 || config == Bitmap.Config.ARGB_4444) {
			return 2;
		}
		return 4;
	}
}
