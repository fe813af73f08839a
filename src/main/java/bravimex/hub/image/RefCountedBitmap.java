package bravimex.hub.image;

import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;

import android.graphics.Bitmap;

/**
 * A bitmap shared by reference count. It starts with one reference, owned by whoever received it.
 * Every retain must be balanced by a release, and the bitmap must not be used once its owner has
 * released it: the last release hands it back to the BitmapPool, which may give it out again.
 */
public class RefCountedBitmap {

	private final BitmapPool _pool;
	private final Bitmap _bitmap;
	private android.graphics.BitmapFactory.Options _options;
	private int _refCount = 1;

	RefCountedBitmap(BitmapPool pool, Bitmap bitmap, android.graphics.BitmapFactory.Options options) {
		_pool = pool;
		_bitmap = bitmap;
		_options = options;
	}

	public Bitmap getBitmap() {
		return _bitmap;
	}

	/**
	 * The options the bitmap was decoded with, or null when its content came from elsewhere.
	 */
	public android.graphics.BitmapFactory.Options getOptions() {
		return _options;
	}

	public void setOptions(android.graphics.BitmapFactory.Options options) {
		_options = options;
	}

	public synchronized void retain() {
		_refCount++;
	}

	public void release() {
		synchronized (this) {
			if (_refCount <= 0) {
				DpsLog.e(DpsLogCategory.BITMAP_POOLING, "RefCountedBitmap released more often than retained.");
				return;
			}
			if (--_refCount > 0) {
				return;
			}
		}
		onLastRelease();
	}

	/**
	 * Runs once the count reaches 0.
	 */
	protected void onLastRelease() {
		_pool.returnBitmap(_bitmap);
	}

	/**
	 * Returns a PDF bitmap sharing this bitmap. It holds a reference of its own on this one, so the
	 * caller may release this object while it keeps the result.
	 */
	public RefCountedPdfBitmap toPdf() {
		retain();
		return new RefCountedPdfBitmap(this);
	}
}
