package bravimex.hub.content;

import bravimex.hub.MainApplication;
import bravimex.hub.content.delegates.ContentLifecycleDelegate;
import bravimex.hub.content.delegates.IContentLifecycle;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.foliomodel.Asset;
import bravimex.hub.folioview.controller.WindowLocation;
import bravimex.hub.image.RefCountedBitmap;
import bravimex.hub.image.RefCountedPdfBitmap;
import bravimex.hub.signal.SignalFactory;
import bravimex.hub.utils.BitmapUtils;
import bravimex.hub.utils.UiUtils;
import bravimex.hub.utils.concurrent.ThreadUtils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.google.common.util.concurrent.FutureCallback;

import java.util.concurrent.CancellationException;

import javax.inject.Inject;

/**
 * Shows one asset, rendered by its renderer while the view is near or in view and released when
 * it moves farther away. The bitmap fills the view; a PDF bitmap that covers only part of the page
 * (its viewport) is drawn over that part. A viewport-scalable renderer renders the visible region
 * at the current zoom, and renders it again when the zoom or the region changes.
 */
public class AssetView extends View implements IContent, IScalableContent, OnImmediateScreenChangeListener {

	@Inject ThreadUtils _threadUtils;
	@Inject BitmapUtils _bitmapUtils;
	@Inject MemoryManager _memoryManager;

	protected final Asset _asset;
	protected final AbstractRenderer _renderer;
	protected final ContentLifecycleDelegate _lifecycleDelegate;
	private final LoadPriority.ContentType _contentType;

	/** The bitmap on screen. This and the two fields below are guarded by this view. */
	private RefCountedBitmap _bitmap = null;
	private boolean _rendering = false;
	/**
	 * Counts renders and unloads. A rendered bitmap is kept only when nothing was asked for after
	 * its render started.
	 */
	private int _request = 0;

	private float _anchorScalingFactor = 1.0f;
	private float _scalingFactor = 1.0f;
	/** The visible region in the coordinates of the page at _scalingFactor; empty when unknown. */
	private final Rect _viewport = new Rect();

	private final Rect _imageRect = new Rect();
	private final Rect _drawRect = new Rect();
	private final Paint _paint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public AssetView(Context context, Asset asset, AbstractRenderer renderer, LoadPriority.ContentType contentType, SignalFactory signalFactory) {
		super(context);

		((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

		_asset = asset;
		_renderer = renderer;
		_contentType = contentType;

		_lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory) {
			@Override
			public void onNear(int secondsUntilInView, WindowLocation location) {
				super.onNear(secondsUntilInView, location);
				load();
			}

			@Override
			public void onInView() {
				super.onInView();
				load();
			}

			@Override
			public void onFar(int secondsUntilInView, WindowLocation location) {
				super.onFar(secondsUntilInView, location);
				unload();
			}

			@Override
			public void onOutside() {
				super.onOutside();
				unload();
			}

			@Override
			public void onExitFar() {
				// Unloaded before super drops the ready handlers, so they still hear of NONE.
				unload();
				_renderer.unload();
				super.onExitFar();
			}
		};
	}

	@Override
	public IContentLifecycle getLifecycleDelegate() {
		return _lifecycleDelegate;
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public boolean setLayerType(int layerType) {
		setLayerType(layerType, null);
		return true;
	}

	/**
	 * The asset's bitmap size while it is near or in view, when it is held in memory.
	 */
	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
		switch (state) {
			case NEAR:
			case IN_VIEW:
				return _asset.size == null ? 0 : _bitmapUtils.getEstimatedBitmapSizeInBytes(_asset.size.width, _asset.size.height);
			default:
				return 0;
		}
	}

	// MARK: - Loading

	private void load() {
		_renderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());

		boolean render;
		synchronized (this) {
			render = !_rendering && _bitmap == null && canRender();
		}
		if (render) {
			startRender();
		}
	}

	/**
	 * A viewport-scalable renderer waits until it knows which region is visible.
	 */
	private synchronized boolean canRender() {
		return !_renderer.isViewportScalable() || !_viewport.isEmpty();
	}

	private void startRender() {
		final int request;
		synchronized (this) {
			request = ++_request;
			_rendering = true;
		}

		_renderer.renderAsync(new FutureCallback<RefCountedBitmap>() {
			@Override
			public void onSuccess(final RefCountedBitmap bitmap) {
				// The bitmap is swapped in on the UI thread, so onDraw never sees a released one.
				_threadUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onRendered(request, bitmap);
					}
				});
			}

			@Override
			public void onFailure(Throwable t) {
				synchronized (AssetView.this) {
					if (request == _request) {
						_rendering = false;
					}
				}

				if (t instanceof OutOfMemoryError) {
					_memoryManager.onOutOfMemory(AssetView.this, _lifecycleDelegate.getLifecycleState());
				}
				else if (!(t instanceof CancellationException)) {
					DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Failed to render %s: %s", _renderer, t);
				}
			}
		});
	}

	private void onRendered(int request, RefCountedBitmap bitmap) {
		RefCountedBitmap old = null;
		boolean keep;

		synchronized (this) {
			boolean current = request == _request;
			if (current) {
				_rendering = false;
			}
			// The view may have moved away while the render was on its way.
			keep = current && bitmap != null
					&& _lifecycleDelegate.getLifecycleState().ordinal() >= IContentLifecycle.LifecycleState.NEAR.ordinal();
			if (keep) {
				old = _bitmap;
				_bitmap = bitmap;
			}
		}

		if (!keep) {
			if (bitmap != null) {
				bitmap.release();
			}
			else {
				DpsLog.w(DpsLogCategory.FOLIO_VIEW, "No bitmap rendered for %s", _renderer);
			}
			return;
		}

		if (old != null) {
			old.release();
		}
		_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
		invalidate();
	}

	private void unload() {
		final RefCountedBitmap old;
		synchronized (this) {
			_request++;
			_rendering = false;
			old = _bitmap;
			_bitmap = null;
		}

		_renderer.cancel();
		_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
		UiUtils.postInvalidateWithCompatibility(this);

		if (old != null) {
			_threadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					old.release();
				}
			});
		}
	}

	/**
	 * Renders again, keeping the current bitmap on screen until the new one arrives.
	 */
	private void rerender() {
		if (_lifecycleDelegate.getLifecycleState().ordinal() >= IContentLifecycle.LifecycleState.NEAR.ordinal() && canRender()) {
			_renderer.cancel();
			startRender();
		}
	}

	// MARK: - OnImmediateScreenChangeListener

	/**
	 * A render still waiting for its turn is queued again at in-view priority, so a screen that
	 * is already showing gets its image first.
	 */
	@Override
	public void onImmediateScreenEnter() {
		boolean requeue;
		synchronized (this) {
			requeue = _rendering && _bitmap == null;
		}
		if (requeue) {
			_renderer.setLoadPriority(new LoadPriority(_contentType, IContentLifecycle.LifecycleState.IN_VIEW, 0));
			_renderer.cancel();
			startRender();
		}
	}

	@Override
	public void onImmediateScreenExit() {
	}

	// MARK: - IScalableContent

	@Override
	public void setScalingFactor(float anchorScalingFactor, float scalingFactor, Rect viewport, boolean force) {
		boolean changed;
		synchronized (this) {
			changed = force || anchorScalingFactor != _anchorScalingFactor || scalingFactor != _scalingFactor;
			_anchorScalingFactor = anchorScalingFactor;
			_scalingFactor = scalingFactor;
			_renderer.setScalingFactor(anchorScalingFactor, scalingFactor);
			if (viewport != null) {
				changed |= setViewport(viewport);
			}
		}
		if (changed && _renderer.isViewportScalable()) {
			rerender();
		}
	}

	@Override
	public void setViewportWhenScaled(Rect viewport, boolean force) {
		boolean changed;
		synchronized (this) {
			changed = setViewport(viewport) || force;
		}
		if (changed && _renderer.isViewportScalable()) {
			rerender();
		}
	}

	/**
	 * Hands a viewport-scalable renderer the visible region, given in this view's coordinates.
	 * Returns true when the region changed.
	 */
	private boolean setViewport(Rect viewport) {
		if (viewport == null || !_renderer.isViewportScalable()) {
			return false;
		}

		int width = getWidth();
		int height = getHeight();
		Rect old = new Rect(_viewport);
		if (width > 0 && height > 0 && _asset.size != null && !_asset.size.isNull()) {
			float fx = _asset.size.width * _scalingFactor / width;
			float fy = _asset.size.height * _scalingFactor / height;
			_viewport.set(Math.round(viewport.left * fx), Math.round(viewport.top * fy),
					Math.round(viewport.right * fx), Math.round(viewport.bottom * fy));
		}
		else {
			_viewport.set(viewport);
		}

		if (!_viewport.isEmpty()) {
			_renderer.setViewport(_viewport);
		}
		return !old.equals(_viewport);
	}

	// MARK: - Drawing

	/**
	 * Where the whole image goes in this view: the full view by default.
	 */
	protected void getImageRect(Rect out) {
		out.set(0, 0, getWidth(), getHeight());
	}

	/**
	 * Called before a loaded image is drawn into imageRect.
	 */
	protected void onDrawImageBackground(Canvas canvas, Rect imageRect) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		RefCountedBitmap bitmap;
		synchronized (this) {
			bitmap = _bitmap;
		}
		if (bitmap == null) {
			return;
		}

		getImageRect(_imageRect);
		onDrawImageBackground(canvas, _imageRect);

		Rect viewport = (bitmap instanceof RefCountedPdfBitmap) ? ((RefCountedPdfBitmap) bitmap).getViewport() : null;
		if (viewport != null && _asset.size != null && !_asset.size.isNull()) {
			// The viewport is a region of the page rendered at the bitmap's scale.
			float scale = ((RefCountedPdfBitmap) bitmap).getScalingFactor();
			float fx = _imageRect.width() / (_asset.size.width * scale);
			float fy = _imageRect.height() / (_asset.size.height * scale);
			_drawRect.set(_imageRect.left + Math.round(viewport.left * fx), _imageRect.top + Math.round(viewport.top * fy),
					_imageRect.left + Math.round(viewport.right * fx), _imageRect.top + Math.round(viewport.bottom * fy));
		}
		else {
			_drawRect.set(_imageRect);
		}

		canvas.drawBitmap(bitmap.getBitmap(), null, _drawRect, _paint);
	}
}
