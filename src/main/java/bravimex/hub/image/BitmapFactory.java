/*
 * Decodes image files and byte arrays into reference-counted bitmaps. Images that fit within
 * MAX_BITMAP_SIZE are decoded into pooled ARGB_8888 bitmaps, and larger ones are downsampled by a
 * power of two. Each decode first reads only the image bounds and picks a sample size from them.
 * It then either decodes into a pooled bitmap or wraps a freshly decoded one through the pool.
 * Other methods scale or copy bitmaps through the same pool and forward resource release to it.
 */
package bravimex.hub.image;

import bravimex.hub.MainApplication;
import bravimex.hub.configuration.SettingsService;
import bravimex.hub.content.MemoryManager;
import bravimex.hub.content.delegates.IContentLifecycle;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.foliomodel.Asset;
import bravimex.hub.foliomodel.Dimension;
import bravimex.hub.foliomodel.Overlay;
import bravimex.hub.folioview.model.FolioViewModel;
import bravimex.hub.model.Article;
import bravimex.hub.utils.BitmapUtils;
import bravimex.hub.utils.DeviceUtils;
import bravimex.hub.utils.FileUtils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BitmapFactory {

	/**
	 * Fixed once at class load from the screen size; see getMaxBitmapSize.
	 */
	public static final int MAX_BITMAP_SIZE = getMaxBitmapSize();
	@Inject static DeviceUtils _deviceUtils;

	@SuppressWarnings("unused")
    @Inject FileUtils _fileUtils;
	@SuppressWarnings("unused")
    @Inject SettingsService _settingService;
	@SuppressWarnings("unused")
    @Inject BitmapUtils _bitmapUtils;
	@SuppressWarnings("unused")
    @Inject BitmapPool _bitmapPool;
	@SuppressWarnings("unused")
    @Inject FolioViewModel _model;
	@SuppressWarnings("unused")
    @Inject MemoryManager _memoryManager;

	@Inject
    public BitmapFactory() {
	    // Fills the injected fields from the application graph, so MainApplication must already
	    // hold that graph when an instance is built.
	    MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	/**
	 * Decodes an asset straight from its file path without the pool. The options come back with
	 * the decoded bitmap in inBitmap, so the caller can pass them in again to decode into the same
	 * bitmap. inBitmap is null after a failed or out-of-memory decode.
	 */
	public android.graphics.BitmapFactory.Options decodeAssetWithoutBitmapPool(Article article, Overlay page, IContentLifecycle.LifecycleState state, Asset asset, android.graphics.BitmapFactory.Options options) {
		Bitmap bitmap = null;

		if (options == null) {
			options = new android.graphics.BitmapFactory.Options();

			options.inMutable = true;
			options.inSampleSize = getMinimumInSampleSize(asset.size);

		} else {

			// A held bitmap is reused only when it has the asset's exact size and the previous
			// decode was unscaled; otherwise it is recycled and the sample size is recomputed.
			if (options.inBitmap != null) {
				if (options.inSampleSize != 1 || asset.size.width != options.inBitmap.getWidth() || asset.size.height != options.inBitmap.getHeight()) {
					// One or more changed invalidating the bitmap
					// Must be recycled
					options.inBitmap.recycle();
					options.inBitmap = null;
					options.inSampleSize = getMinimumInSampleSize(asset.size);
				}
			}
		}

		String path = asset.uri.getPath();

		try {
			bitmap = android.graphics.BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError ex) {
			_memoryManager.onOutOfMemory(page, state);
		}

		options.inBitmap = bitmap;

		return options;
	}

	public RefCountedBitmap decodeFile(String fileName) {

        String normalizedFileName = _fileUtils.normalizeUnicodeInFilePath(fileName);

		Dimension dimensions = getDimensions(normalizedFileName);
		int sampleSize = getMinimumInSampleSize(dimensions);
		Dimension scaledDimensions = getScaledDimensions(dimensions, sampleSize);
		RefCountedBitmap refCountedBitmap;

		// At full size, the pool supplies a bitmap of the image's own dimensions, because
		// scaledDimensions equals dimensions when the sample is 1. A null from the pool makes the
		// whole call return null.
		if (sampleSize == 1) {
			refCountedBitmap = _bitmapPool.getBitmap(scaledDimensions, Bitmap.Config.ARGB_8888, false);

			if (refCountedBitmap != null) {

				android.graphics.BitmapFactory.Options options = _bitmapUtils.createOptionsToRecycle(refCountedBitmap.getBitmap(), sampleSize);

				Bitmap bmp = android.graphics.BitmapFactory.decodeFile(normalizedFileName, options);

				// Reuse counts only if the decoder returned the pooled object itself; a different
				// or null result gives the pooled bitmap back through release.
				if (bmp != null && bmp == refCountedBitmap.getBitmap()) {
					refCountedBitmap.setOptions(options);
				} else {
					// Didn't reuse the bitmap
					refCountedBitmap.release();

					refCountedBitmap = null;
				}
			}
		} else {
			// Downsampled images get a new bitmap, which the pool then wraps and counts.
			android.graphics.BitmapFactory.Options options = _bitmapUtils.createOptionsToRecycle(null, sampleSize);
			Bitmap bmp = android.graphics.BitmapFactory.decodeFile(normalizedFileName, options);
			refCountedBitmap = _bitmapPool.refCountBitmap(bmp, options);
		}

		if (refCountedBitmap == null) {
			DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeFile failed.");
		}
		
		return refCountedBitmap;
	}

	public RefCountedBitmap decodeByteArray(byte[] data, int offset, int length) {
		Dimension dimensions = getDimensions(data, offset, length);
		int sampleSize = getMinimumInSampleSize(dimensions);
		Dimension scaledDimensions = getScaledDimensions(dimensions, sampleSize);
		RefCountedBitmap refCountedBitmap;

		if (sampleSize == 1) {
			refCountedBitmap = _bitmapPool.getBitmap(scaledDimensions, Bitmap.Config.ARGB_8888, false);

			if (refCountedBitmap != null) {

				android.graphics.BitmapFactory.Options options = _bitmapUtils.createOptionsToRecycle(refCountedBitmap.getBitmap(), 1);

				Bitmap bmp = android.graphics.BitmapFactory.decodeByteArray(data, offset, length, options);

				if (bmp != null && bmp == refCountedBitmap.getBitmap()) {
					refCountedBitmap.setOptions(options);
				} else {
					DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeByteArray failed.");
					// Didn't reuse the bitmap
					refCountedBitmap.release();

					refCountedBitmap = null;
				}
			}
		} else {
			android.graphics.BitmapFactory.Options options = _bitmapUtils.createOptionsToRecycle(null, sampleSize);
			Bitmap bmp = android.graphics.BitmapFactory.decodeByteArray(data, offset, length, options);
			refCountedBitmap = _bitmapPool.refCountBitmap(bmp, options);
		}

		if (refCountedBitmap == null) {
			DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeFile failed.");
		}
		
		return refCountedBitmap;
	}

	/**
	 * Returns 1 when both sides fit, else the smallest power of two at least the ratio of the
	 * longer side to the limit. With a 2048 limit, width 5000 gives ceil(5000/2048) = 3, then
	 * ceil(log2 3) = 2, so 4.
	 */
	public int getMinimumInSampleSize(Dimension dimensions) {
		double factor = 1f;

		if (dimensions.width > MAX_BITMAP_SIZE || dimensions.height > MAX_BITMAP_SIZE) {
			int largest;

			if (dimensions.width > dimensions.height) {
				largest = dimensions.width;
				factor = (int) Math.ceil(largest / (double) MAX_BITMAP_SIZE);
			} else {
				largest = dimensions.height;
				factor = (int) Math.ceil(largest / (double) MAX_BITMAP_SIZE);
			}

			// Find the next power of 2
			factor = (int) Math.ceil(Math.log((int) factor) / Math.log(2));
			factor = Math.pow(2, factor);
		}

		return (int) factor;
	}

	public Dimension getScaledDimensions(Dimension dimensions, int sampleSize) {

		// A sample of 1 returns the same Dimension object; larger samples divide each side with
		// truncation, so 5000 x 3001 by 4 gives 1250 x 750.
		if (sampleSize < 1) {
			throw new IllegalArgumentException("inSample size must be greater than 0");
		}
		else if (sampleSize == 1) {
			return dimensions;
		}
		else {
			return new Dimension(dimensions.width / sampleSize, dimensions.height / sampleSize);
		}
	}

	/**
	 * Returns src itself when the size already matches. Otherwise it returns a new pooled bitmap
	 * at the desired size, or null if the pool has none. src is never released here.
	 */
	public RefCountedBitmap createScaledBitmap(RefCountedBitmap src, int desiredWidth, int desiredHeight) {
		Bitmap bitmap = src.getBitmap();
		int originalWidth = bitmap.getWidth();
		int originalHeight = bitmap.getHeight();

		if (desiredWidth != originalWidth || desiredHeight != originalHeight) {

			// Requested a different width or height than the bitmap's

			src = _bitmapPool.getBitmap(new Dimension(desiredWidth, desiredHeight), Bitmap.Config.ARGB_8888, false);

			if (src == null) {
				return null;
			}

			Canvas canvas = new Canvas();
			Paint paint = new Paint();
			paint.setFilterBitmap(true);

			canvas.setBitmap(src.getBitmap());
			// A null source rect draws the whole bitmap, stretched into the target with filtering
			// to smooth the resize.
			canvas.drawBitmap(bitmap, null, new Rect(0, 0, desiredWidth, desiredHeight), paint);

			// This result was drawn rather than decoded, so no decode options stay attached to it.
			src.setOptions(null);
		}

		return src;
	}

	/**
	 * Returns null for a null bitmap. Otherwise the pool is drained first if it reports no room
	 * for a bitmap of this size. The bitmap is then copied with the same config and mutability,
	 * and the copy is registered as a PDF bitmap; the input is left unchanged.
	 */
	public RefCountedPdfBitmap copyAndCreateRefCountedPdfBitmap(Bitmap bitmap) {

		RefCountedPdfBitmap refCountedBitmap = null;

		if (bitmap != null) {

			if (!_bitmapPool.canCreateBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig())) {
				_bitmapPool.drain();
			}

			bitmap = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());

			android.graphics.BitmapFactory.Options options = _bitmapUtils.createOptionsToRecycle(bitmap, 1);

			refCountedBitmap = _bitmapPool.refCountPdfBitmap(bitmap, options);
		}

		return refCountedBitmap;

	}

	public void releaseResources(boolean onLowMemory) {
		_bitmapPool.releaseResources(onLowMemory);
	}

	/**
	 * inJustDecodeBounds makes the decoder fill only outWidth and outHeight, without allocating
	 * pixels.
	 */
	private Dimension getDimensions(String fileName) {

		android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		android.graphics.BitmapFactory.decodeFile(fileName, options);

		return new Dimension(options.outWidth, options.outHeight);
	}

	private Dimension getDimensions(byte[] data, int offset, int length) {

		android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		android.graphics.BitmapFactory.decodeByteArray(data, offset, length, options);

		return new Dimension(options.outWidth, options.outHeight);
	}

	/**
	 * Uses the larger screen side: a side up to 2048 gives 2048, and anything above gives 4096,
	 * with an error logged when the side exceeds 4096.
	 */
	private static int getMaxBitmapSize() {
		int maxBitmapSize;

		DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
		int maxDisplaySize = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);

		if (maxDisplaySize > 2048) {
			if (maxDisplaySize > 2048 && maxDisplaySize <= 4096) {
				// 2048 < size <= 4096
				maxBitmapSize = 4096;
			} else {
				// Unsupported size
				DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize NOT SUPPORTED(%d)", maxDisplaySize);
				maxBitmapSize = 4096;
			}

		} else {
			maxBitmapSize = 2048;
		}

		DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize = %d", maxBitmapSize);

		return maxBitmapSize;
	}

}
