/*
 * Builds a scroll view whose content is sized in multiples of the frame, using the overlay's
 * scrollable bounds for the current orientation. It then asks the overlay factory for a view per
 * child and places each one at its offset within those bounds. Each child receives this object as
 * its data store, so what the children store lives in one shared map for as long as the frame
 * does. The lifecycle delegate is built last, once the child list is complete, and passes each
 * visibility and focus event on to every child after its own handling. Layer type and memory
 * estimate are likewise taken from the children.
 */
package bravimex.hub.content.overlays;

import bravimex.hub.MainApplication;
import bravimex.hub.content.delegates.ContentLifecycleDelegate;
import bravimex.hub.content.delegates.IContentLifecycle;
import bravimex.hub.foliomodel.Overlay;
import bravimex.hub.foliomodel.ScrollableFrameOverlay;
import bravimex.hub.folioview.controller.FolioViewUtils;
import bravimex.hub.folioview.controller.WindowLocation;
import bravimex.hub.folioview.view.ScrollView2D;
import bravimex.hub.model.Article;
import bravimex.hub.model.Orientation;
import bravimex.hub.signal.SignalFactory;
import bravimex.hub.utils.factories.ViewFactory;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * A frame that scrolls over a larger area of child overlays. The children are built by the
 * overlay factory and placed in a ScrollView2D at their bounds, which are relative to the
 * scrollable area; the frame scrolls only along the axes the overlay allows. The frame keeps its
 * children's data while it lives.
 */
public class ScrollableFrameOverlayView implements IOverlayView, IOverlayDataStore {

  @Inject ViewFactory _viewFactory;
  @Inject FolioViewUtils _folioViewUtils;
  @Inject OverlayFactory _overlayFactory;

  private final Article _article;
  private final ScrollableFrameOverlay _overlay;
  private final ScrollView2D _scrollView;
  /**
   * Holds only the views the factory returned, in the order of the overlay's child list; forwarded
   * events and layer changes follow this order.
   */
  private final List<IOverlayView> _children = new ArrayList<IOverlayView>();
  private final Map<Overlay, Object> _childData = new HashMap<Overlay, Object>();
  /**
   * Created at the end of the constructor, after the child list is filled, so its forwarding loops
   * see every child.
   */
  private final ContentLifecycleDelegate _lifecycleDelegate;

  public ScrollableFrameOverlayView(Context context,
                                    Article article,
                                    ScrollableFrameOverlay overlay,
                                    Orientation orientation,
                                    SignalFactory signalFactory) {
    // Injection must run first: the factories are used below.
    MainApplication.getApplication().getApplicationGraph().inject(this);

    _article = article;
    _overlay = overlay;

    _scrollView = _viewFactory.createScrollView(context);
    _scrollView.setContentDescription(_overlay.contentDescriptionForAutomation);

    Rect frameBounds = _folioViewUtils.getCurrentOverlayBounds(_overlay, orientation);
    // Any orientation other than PORTRAIT takes the landscape bounds; the same choice picks the
    // child list below.
    Rect scrollableBounds = orientation == Orientation.PORTRAIT ? _overlay.portraitScrollableBounds : _overlay.landscapeScrollableBounds;
    if (scrollableBounds == null) {
      // With no scrollable bounds the content is exactly one frame, so both counts below come out
      // as 1.
      scrollableBounds = new Rect(0, 0, frameBounds.width(), frameBounds.height());
    }

    // An axis that may not scroll is given exactly one frame of content.
    float horizontalCount = _overlay.allowHorizontalScroll ? Math.max(1f, (float) scrollableBounds.width() / frameBounds.width()) : 1f;
    float verticalCount = _overlay.allowVerticalScroll ? Math.max(1f, (float) scrollableBounds.height() / frameBounds.height()) : 1f;
    // Example: a 400x300 frame with 1200x200 scrollable bounds and only horizontal scroll allowed
    // gives 1200/400 = 3 frames across; the vertical count is fixed at 1. Had vertical scroll been
    // allowed, 200/300 would still be raised to 1 by Math.max.
    _scrollView.setDimensionsOfScrollableContent(
        ScrollView2D.SnappingType.NONE, frameBounds.width(), horizontalCount, frameBounds.height(), verticalCount);
    _scrollView.setScalingEnabled(false);
    _scrollView.setDoubletapEnabled(false);
    // Scrolling is switched on whenever either axis is allowed, even if both counts ended up as 1.
    _scrollView.setScrollingEnabled(_overlay.allowHorizontalScroll || _overlay.allowVerticalScroll);
    _scrollView.setHorizontalScrollBarEnabled(_overlay.showScrollIndicators && _overlay.allowHorizontalScroll);
    _scrollView.setVerticalScrollBarEnabled(_overlay.showScrollIndicators && _overlay.allowVerticalScroll);

    List<Overlay> children = orientation == Orientation.PORTRAIT ? _overlay.portraitChildren : _overlay.landscapeChildren;
    for (Overlay child : children) {
      // Passing this makes the frame the data store for the child's saved state.
      IOverlayView view = _overlayFactory.contentForOverlay(context, article, child, this, orientation);
      // A child the factory cannot build is skipped: it gets no layout and no lifecycle events.
      if (view == null) {
        continue;
      }
      _children.add(view);

      Rect bounds = _folioViewUtils.getCurrentOverlayBounds(child, orientation);
      RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(bounds.width(), bounds.height());
      // Margins are offsets from the scrollable area's origin. For example, a child at left 500
      // with scrollable left 100 is placed 400 pixels into the content.
      lp.leftMargin = bounds.left - scrollableBounds.left;
      lp.topMargin = bounds.top - scrollableBounds.top;
      _scrollView.addView(view.getView(), -1, lp);
    }

    // Lifecycle delegate forwards lifecycle events to the children
    _lifecycleDelegate = new OverlayLifecycleDelegate(this, null, signalFactory) {

      // Each override runs the base delegate's handling first, then sends the same event to every
      // child.
      @Override public void onInView() {
        super.onInView();
        for (IOverlayView child : _children) {
          child.getLifecycleDelegate().onInView();
        }
      }

      // Children get the frame's own timing and window location unchanged.
      @Override public void onNear(int secondsUntilInView, WindowLocation location) {
        super.onNear(secondsUntilInView, location);
        for (IOverlayView child : _children) {
          child.getLifecycleDelegate().onNear(secondsUntilInView, location);
        }
      }

      @Override public void onFar(int secondsUntilInView, WindowLocation location) {
        super.onFar(secondsUntilInView, location);
        for (IOverlayView child : _children) {
          child.getLifecycleDelegate().onFar(secondsUntilInView, location);
        }
      }

      @Override public void onOutside() {
        super.onOutside();
        for (IOverlayView child : _children) {
          child.getLifecycleDelegate().onOutside();
        }
      }

      @Override public void onExitFar() {
        super.onExitFar();
        for (IOverlayView child : _children) {
          child.getLifecycleDelegate().onExitFar();
        }
      }

      @Override public void onFocus() {
        super.onFocus();
        for (IOverlayView child : _children) {
          child.getLifecycleDelegate().onFocus();
        }
      }

      @Override public void onUnfocus() {
        super.onUnfocus();
        for (IOverlayView child : _children) {
          child.getLifecycleDelegate().onUnfocus();
        }
      }

      // Always reports FULL, whatever the children's states, as ImagePanOverlayView does.
      @Override public IContentLifecycle.ReadyState getReadyState() { return IContentLifecycle.ReadyState.FULL; }
    };
  }

  /*****************************
   * IOverlayView
   *****************************/

  @Override public View getView() { return _scrollView; }

  @Override public IContentLifecycle getLifecycleDelegate() { return _lifecycleDelegate; }

  @Override public boolean setLayerType(int layerType) {
    boolean result = false;
    for (IOverlayView child : _children) {
      // The child call comes before || so that every child is updated. The result is true if any
      // child accepted the layer type.
      result = child.setLayerType(layerType) || result;
    }
    return result;
  }

  @Override public Overlay getData() { return _overlay; }

  @Override public Article getArticle() { return _article; }

  @Override public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
    // Only the children are counted, so a frame with no children reports 0.
    int total = 0;
    for (IOverlayView child : _children) {
      total += child.getMemoryEstimate(state);
    }
    return total;
  }

  /*****************************
   * IOverlayDataStore, for the children
   *****************************/

  @Override public synchronized void storeDataForOverlay(Overlay overlay, Object data) {
    // Synchronized on this view together with retrieval. Storing again for the same overlay
    // replaces the earlier data.
    _childData.put(overlay, data);
  }

  @Override public synchronized Object retrieveDataForOverlay(Overlay overlay) {
    // Returns null when nothing has been stored for this overlay.
    return _childData.get(overlay);
  }
}
