package bravimex.hub.image;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * A ref-counted bitmap holding a rendered PDF page area, with the page region it shows (the
 * viewport), the scale it was rendered at and the page's crop box.
 */
public class RefCountedPdfBitmap extends RefCountedBitmap {

	/**
	 * The bitmap this one was made from by toPdf(), or null when the pool owns the bitmap directly.
	 */
	private final RefCountedBitmap _source;

	private Rect _viewport = null;
	private float _scalingFactor = 1.0f;
	private Rect _cropBox = null;

	RefCountedPdfBitmap(BitmapPool pool, Bitmap bitmap, android.graphics.BitmapFactory.Options options) {
		super(pool, bitmap, options);
		_source = null;
	}

	RefCountedPdfBitmap(RefCountedBitmap source) {
		super(null, source.getBitmap(), source.getOptions());
		_source = source;
	}

	@Override
	protected void onLastRelease() {
		if (_source != null) {
			_source.release();
		} else {
			super.onLastRelease();
		}
	}

	public Rect getViewport() {
		return _viewport;
	}

	public void setViewport(Rect viewport) {
		_viewport = viewport;
	}

	public float getScalingFactor() {
		return _scalingFactor;
	}

	public void setScalingFactor(float scalingFactor) {
		_scalingFactor = scalingFactor;
	}

	public void setCropBox(Rect cropBox) {
		_cropBox = cropBox;
	}
}
