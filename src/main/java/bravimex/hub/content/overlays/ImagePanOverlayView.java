/*
 * Shows an overlay's image asset inside a two-dimensional scroll view that the reader can pan and
 * zoom, but only after unlocking it with a tap. The constructor first injects its dependencies. It
 * picks the asset and initial viewport for the given orientation and wraps the asset in a content
 * view. It then derives the scroll view's content size, scale limits and starting scroll position
 * from the overlay bounds. setOverlayEnabled switches between two modes: a hidden, locked mode
 * reset to that starting position, and a visible mode with scrolling. A single tap enables it, and
 * a double tap or losing focus disables it. Lifecycle events are forwarded to the content view.
 */
package bravimex.hub.content.overlays;

import bravimex.hub.MainApplication;
import bravimex.hub.content.AssetView;
import bravimex.hub.content.CrossfadeView;
import bravimex.hub.content.IContent;
import bravimex.hub.content.LoadPriority;
import bravimex.hub.content.RendererFactory;
import bravimex.hub.content.delegates.ContentLifecycleDelegate;
import bravimex.hub.content.delegates.IContentLifecycle;
import bravimex.hub.foliomodel.Asset;
import bravimex.hub.foliomodel.ImagePanOverlay;
import bravimex.hub.foliomodel.Overlay;
import bravimex.hub.foliomodel.PdfAsset;
import bravimex.hub.foliomodel.RasterAsset;
import bravimex.hub.folioview.controller.FolioViewUtils;
import bravimex.hub.folioview.controller.WindowLocation;
import bravimex.hub.folioview.view.ScrollView2D;
import bravimex.hub.model.Article;
import bravimex.hub.model.Orientation;
import bravimex.hub.signal.SignalFactory;
import bravimex.hub.utils.factories.ViewFactory;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import javax.inject.Inject;

public class ImagePanOverlayView implements IOverlayView {

  /*****************************
   * Constructor
   *****************************/

  public ImagePanOverlayView(Context context,
                             Article article,
                             ImagePanOverlay overlay,
                             Orientation orientation,
                             SignalFactory signalFactory) {

    // Validate arguments
    if (context == null || article == null || overlay == null || orientation == null) {
      throw new IllegalArgumentException("Context, article, overlay, and orientation must not be null");
    }

    // Must come before the _rendererFactory, _viewFactory and _folioViewUtils uses below, which
    // are null until injection fills them.
    MainApplication.getApplication().getApplicationGraph().inject(this);

    _article = article;
    _overlay = overlay;

    Asset asset = null;
    Rect initialViewport = null;
    if (orientation == Orientation.LANDSCAPE) {
      asset = _overlay.landscapeAsset;
      // Without a stored initial viewport the whole asset is used, e.g. a 2000x1500 asset gives
      // Rect(0, 0, 2000, 1500).
      initialViewport = (_overlay.landscapeInitialViewport == null) ?
          new Rect(0, 0, asset.size.width, asset.size.height) : _overlay.landscapeInitialViewport;

    }
    else if (orientation == Orientation.PORTRAIT) {
      asset = _overlay.portraitAsset;
      initialViewport = (_overlay.portraitInitialViewport == null) ?
          new Rect(0, 0, asset.size.width, asset.size.height) : _overlay.portraitInitialViewport;
    }
    else {
      throw new IllegalArgumentException("Unexpected orientation: " + orientation);
    }

    // Generate the appropriate view for the asset type
    if (asset instanceof RasterAsset) {
      _contentView = new AssetView(context, asset, _rendererFactory.rendererForAsset(_article, asset),
          LoadPriority.ContentType.OVERLAY, signalFactory);
    }
    else if (asset instanceof PdfAsset) {
      AssetView imageView = new AssetView(context, asset, _rendererFactory.rendererForAsset(_article, asset),
          LoadPriority.ContentType.OVERLAY, signalFactory);

      // A second view of the same PDF asset uses a renderer from rendererForPdfAsset and the
      // OVERLAY_VIEWPORT load priority. The CrossfadeView then combines the two views as one
      // content view.
      AssetView viewportView = new AssetView(
          context, asset, _rendererFactory.rendererForPdfAsset(_article, (PdfAsset) asset, true, true),
          LoadPriority.ContentType.OVERLAY_VIEWPORT, signalFactory);

      _contentView = new CrossfadeView(
          context, LoadPriority.ContentType.OVERLAY, null, imageView, viewportView, signalFactory, 200);
    }
    else {
      throw new IllegalArgumentException("Unhandled asset type " + asset);
    }

    // Lifecycle delegate forwards lifecycle events to the content view
    _lifecycleDelegate = new OverlayLifecycleDelegate(this, null, signalFactory) {

      @Override public void onInView() {
        super.onInView();
        _contentView.getLifecycleDelegate().onInView();
      }

      @Override public void onNear(int secondsUntilInView, WindowLocation location) {
        super.onNear(secondsUntilInView, location);
        _contentView.getLifecycleDelegate().onNear(secondsUntilInView, location);
      }

      @Override public void onFar(int secondsUntilInView, WindowLocation location) {
        super.onFar(secondsUntilInView, location);
        _contentView.getLifecycleDelegate().onFar(secondsUntilInView, location);
      }

      @Override public void onOutside() {
        super.onOutside();
        _contentView.getLifecycleDelegate().onOutside();
      }

      @Override public void onExitFar() {
        super.onExitFar();
        _contentView.getLifecycleDelegate().onExitFar();
      }

      @Override public void onFocus() {
        super.onFocus();
      }

      @Override public void onUnfocus() {
        super.onUnfocus();
        setOverlayEnabled(false);
      }

      // Reports FULL whatever the content view's own state is.
      @Override public IContentLifecycle.ReadyState getReadyState() { return IContentLifecycle.ReadyState.FULL; }
    };

    // Initialize scroll view
    _scrollView = _viewFactory.createScrollView(context);
    _scrollView.setContentDescription(_overlay.contentDescriptionForAutomation);

    Rect boundsRect = _folioViewUtils.getCurrentOverlayBounds(_overlay, orientation);

    // The following values are referenced in multiple locations below
    float viewWidth = boundsRect.width();
    float viewHeight = boundsRect.height();
    float assetWidth = asset.size.width;
    float assetHeight = asset.size.height;
    // Content-to-view ratios, e.g. a 2000x1500 asset in 500x500 bounds gives 4.0 and 3.0.
    float assetToViewWidth = assetWidth / viewWidth;
    float assetToViewHeight = assetHeight / viewHeight;

    // Set the scrollview width and height
    _scrollView.setDimensionsOfScrollableContent(
        ScrollView2D.SnappingType.NONE, boundsRect.width(), assetToViewWidth, boundsRect.height(), assetToViewHeight);

    // At minimum, fill the overlay viewport
    float minScale = Math.max(viewWidth / assetWidth, viewHeight / assetHeight);
    minScale = Math.min(minScale, 1.0f);

    // At maximum, fill the overlay with the initial viewport, bounded by the minimum scale and the original size
    float maxScale = Math.max(viewWidth / initialViewport.width(), viewHeight / initialViewport.height());
    maxScale = Math.min(Math.max(maxScale, minScale), 1.0f);

    _scrollView.addView(_contentView.getView(), 0, new RelativeLayout.LayoutParams(asset.size.width, asset.size.height));

    // Scaling is only possible when the asset is larger than the overlay
    _scalingEnabled = (minScale != 1.0f);
    _scrollView.setScalingEnabled(_scalingEnabled);
    _scrollView.setScalingLimits(minScale, 1.0f, maxScale, true);

    // Disable double-tap
    _scrollView.setDoubletapEnabled(false);

    // Start the scrollview at the initial viewport's origin, offset by the anchor point at the maximum scale
    _initialScrollX = (int) (initialViewport.left + viewWidth * _overlay.anchorPoint.x * (maxScale - 1.0f));
    _initialScrollY = (int) (initialViewport.top + viewHeight * _overlay.anchorPoint.y * (maxScale - 1.0f));

    // Disable scroll bars
    _scrollView.setVerticalScrollBarEnabled(false);
    _scrollView.setHorizontalScrollBarEnabled(false);

    _scrollView.setGestureListener(new ScrollView2D.ScrollView2DGestureListener() {

      @Override public boolean onSingleTapConfirmed(MotionEvent e) {
        boolean handled = true;

        // A tap unlocks the view only while the content is hidden. Once visible, the tap is
        // reported as unhandled.
        if (_scrollView.getContentView().getVisibility() == View.INVISIBLE) {
          setOverlayEnabled(true);
        }
        else {
          handled = false;
        }

        return handled;
      }

      @Override public boolean onDoubleTap(MotionEvent e) {
        boolean handled = false;

        // Relocking happens only when the content is currently visible. Otherwise the event is
        // reported as unhandled.
        if (_scrollView.getContentView().getVisibility() == View.VISIBLE) {
          setOverlayEnabled(false);
          handled = true;
        }

        return handled;
      }
    });

    // Every instance starts hidden, locked and scrolled to the initial position.
    setOverlayEnabled(false);
  }

  /**
   * Enabling restores scaling only if _scalingEnabled allows it. Disabling hides the content,
   * blocks gestures, resets the scale and finishes any running animation before scrolling back to
   * _initialScrollX/_initialScrollY, so each lock returns to the same starting view.
   */
  private void setOverlayEnabled(boolean enable) {

    if (enable) {
      _scrollView.getContentView().setVisibility(View.VISIBLE);
      _scrollView.setScrollingEnabled(true);
      _scrollView.setScalingEnabled(_scalingEnabled);
    }
    else {
      _scrollView.getContentView().setVisibility(View.INVISIBLE);
      _scrollView.setScrollingEnabled(false);
      _scrollView.setScalingEnabled(false);
      _scrollView.setScaleToDefault();
      _scrollView.finishAnimation();
      _scrollView.scrollToScaledPosition(_initialScrollX, _initialScrollY);
    }
  }

  /*****************************
   * IOverlayView
   *****************************/

  @Override public View getView() { return _scrollView; }

  @Override public IContentLifecycle getLifecycleDelegate() { return _lifecycleDelegate; }

  @Override public boolean setLayerType(int layerType) {
    // Layer type and memory estimates come entirely from the content view, because the scroll view
    // only wraps it.
    return _contentView.setLayerType(layerType);
  }

  @Override public Overlay getData() { return _overlay; }

  @Override public Article getArticle() { return _article; }

  @Override public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
    return _contentView.getMemoryEstimate(state);
  }

  /*****************************
   * Members
   *****************************/

  // Injected properties
  @Inject ViewFactory _viewFactory;
  /**
   * Package-visible so the generated inject adapter can assign these fields directly.
   */
  @Inject FolioViewUtils _folioViewUtils;
  @Inject RendererFactory _rendererFactory;

  // The overlay we're drawing
  private final ImagePanOverlay _overlay;

  // The article the overlay belongs to
  private final Article _article;

  // The content view to use in the pan view (created based on asset type)
  private final IContent _contentView;

  // The lifecycle delegate for the view
  private final ContentLifecycleDelegate _lifecycleDelegate;

  // Views
  private final ScrollView2D _scrollView;

  // Internal state
  private final boolean _scalingEnabled;
  /**
   * Computed once in the constructor and reused by every disable to restore the starting position.
   */
  private final int _initialScrollX;
  private final int _initialScrollY;
}
