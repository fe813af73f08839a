package bravimex.hub.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Sizes of decoded bitmaps and decode options that reuse a bitmap.
 */
@Singleton
public class BitmapUtils {
	/**
	 * Every bitmap is decoded as ARGB_8888, four bytes a pixel.
	 */
	private static final int BYTES_PER_PIXEL = 4;

	@Inject
	public BitmapUtils() {
	}

	/**
	 * The memory an ARGB_8888 bitmap of this size takes: 100x50 gives 20000 bytes.
	 */
	public int getEstimatedBitmapSizeInBytes(int width, int height) {
		return width * height * BYTES_PER_PIXEL;
	}

	/**
	 * Options for a mutable ARGB_8888 decode at the given sample size, decoding into the given
	 * bitmap when it is not null.
	 */
	public BitmapFactory.Options createOptionsToRecycle(Bitmap bitmapToRecycle, int sampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inSampleSize = sampleSize;
		options.inBitmap = bitmapToRecycle;
		return options;
	}
}
