/*
 * Builds one article's pages into a ScrollView2D from the folio's current tiles and their
 * overlays, and tears them down when the tiles change or the controller is disabled. Scrolling
 * runs both ways: onScrollChanged writes a ScrollPosition sent by this controller, and the
 * position handler scrolls the view only for positions sent by others. The lifecycle methods share
 * _pageAtLocation: updateWindowSize fills it, addMemoryEstimate and setContentLifecycle read it
 * per window location, and onLifecycleUpdateStarting compares it with the previously active pages.
 * Pages are indexed by tile, so page indexes, window locations and scroll chunks line up.
 */
package bravimex.hub.folioview.controller;

import bravimex.hub.MainApplication;
import bravimex.hub.analytics.AnalyticsFolioController;
import bravimex.hub.content.ContentFactory;
import bravimex.hub.content.HtmlAssetView;
import bravimex.hub.content.IContent;
import bravimex.hub.content.MemoryManager;
import bravimex.hub.content.OnImmediateScreenChangeListener;
import bravimex.hub.content.delegates.IContentLifecycle;
import bravimex.hub.content.overlays.IOverlayDataStore;
import bravimex.hub.content.overlays.IOverlayView;
import bravimex.hub.content.overlays.OverlayFactory;
import bravimex.hub.foliomodel.Dimension;
import bravimex.hub.foliomodel.HtmlAsset;
import bravimex.hub.foliomodel.LayoutType;
import bravimex.hub.foliomodel.Overlay;
import bravimex.hub.foliomodel.Tile;
import bravimex.hub.folioview.view.ScrollView2D;
import bravimex.hub.model.Article;
import bravimex.hub.model.Orientation;
import bravimex.hub.model.ScrollPosition;
import bravimex.hub.signal.ChangeSignalMessage;
import bravimex.hub.signal.Signal;
import bravimex.hub.utils.concurrent.ThreadUtils;
import bravimex.hub.utils.factories.ViewFactory;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * Shows one article's pages in its own ScrollView2D: each tile's content at the tile's bounds, and
 * the overlays of the tile above all tiles. Pages are chunks of the folio's frame, side by side
 * for a horizontal article and stacked otherwise; smooth scrolling articles do not snap. It keeps
 * the article's scroll position in step with the scroll view, gives each page the window
 * locations of the folio's lifecycle pass, and gives the focus to the content of the focus
 * article only. It keeps the overlays' data while the folio is open.
 */
public class ArticleContentViewController implements ScrollView2D.ScrollListener, IOverlayDataStore {

    /** The largest zoom, as a multiple of the article's default scale. */
    private static final float MAX_ZOOM = 4f;

    @Inject ViewFactory _viewFactory;
    @Inject ContentFactory _contentFactory;
    @Inject OverlayFactory _overlayFactory;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject MemoryManager _memoryManager;
    @Inject ThreadUtils _threadUtils;
    @Inject AnalyticsFolioController _analyticsFolioController;

    private final Article _article;
    private final Context _context;
    private final float _scale;
    private final Dimension _scaleHtmlArticlesToFillDimension;
    private final ScrollView2D _scrollView;
    /**
     * Not cleared by removeContent, so overlays rebuilt by updateContent or enableController get
     * back the data they stored earlier.
     */
    private final Map<Overlay, Object> _overlayData = new HashMap<Overlay, Object>();

    /** The tiles shown, and per page (tile) its content followed by its overlays. */
    private List<Tile> _tiles = null;
    /**
     * Every tile adds one list, even when it has no content, so a list's index is always its
     * tile's index.
     */
    private final List<List<IContent>> _pageContent = new ArrayList<List<IContent>>();
    /**
     * Set by addContent from the layout policy; it picks the axis used for pages, scroll offsets,
     * snapping and window slices.
     */
    private boolean _horizontal = false;
    /**
     * Null until the first addContent; scrollToCurrentPosition does nothing while it is null.
     */
    private Dimension _pageDimension = null;

    /** The page at each window location of the current lifecycle pass, or -1. */
    private final int[] _pageAtLocation = new int[WindowLocation.values().length];
    /** The pages that have a window location. */
    private Set<Integer> _activePages = new HashSet<Integer>();

    /**
     * Zero marks the focus article; applyFocus tests only for zero.
     */
    private int _distanceFromFocusArticle;
    private boolean _visibleToUser;
    /**
     * Null means focus was not applied since the content was last built, so the next applyFocus
     * pushes focus or unfocus to every content even if the state is unchanged.
     */
    private Boolean _focusApplied = null;
    private boolean _enabled = true;

    private final Runnable _scrollToCurrentPositionRunnable = new Runnable() {
        @Override
        public void run() {
            scrollToCurrentPosition();
        }
    };

    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _positionChangedHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
        @Override
        public void onDispatch(ChangeSignalMessage<ScrollPosition> message) {
            ScrollPosition oldPosition = message.getOldValue();
            // The first position has no old value and always counts as a focus change.
            if (oldPosition == null || oldPosition.getFocusIndex() != message.getNewValue().getFocusIndex()) {
                // Another page has the focus, so the lifecycle windows move.
                _memoryManager.onLifecycleWindowsInvalidated();
            }
            // Positions set from elsewhere (navigation, the back stack) move the scroll view.
            if (message.getSender() != ArticleContentViewController.this) {
                // Scrolling touches the view, so it is posted to the UI thread; the same runnable
                // instance is reused for every post.
                _threadUtils.runOnUiThread(_scrollToCurrentPositionRunnable);
            }
        }
    };

    ArticleContentViewController(Article article, Context context, int distanceFromFocusArticle,
            boolean visibleToUser, float scale, Dimension scaleHtmlArticlesToFillDimension) {
        // Injection must come first because the constructor uses _viewFactory and addContent uses
        // the other injected helpers.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _context = context;
        _distanceFromFocusArticle = distanceFromFocusArticle;
        _visibleToUser = visibleToUser;
        _scale = scale;
        _scaleHtmlArticlesToFillDimension = scaleHtmlArticlesToFillDimension;
        // -1 marks a location with no page.
        Arrays.fill(_pageAtLocation, -1);

        _scrollView = _viewFactory.createScrollView(context);
        _scrollView.addScrollListener(this);
        // The constructor's scale becomes the scroll view's scale; setScalingLimits later uses it
        // as both minimum and default.
        _scrollView.setScalingFactor(scale, scale, null, true);

        // Subscribed before content is built; removeContentAndDisableController and
        // enableController remove and re-add this same handler.
        _article.getScrollPositionChangedSignal().add(_positionChangedHandler);
        addContent();
    }

    public View getView() {
        return _scrollView;
    }

    /**
     * Shows the article's current tiles, if they changed.
     */
    void updateContent() {
        // Compared by reference: a new list object rebuilds all pages even with equal tiles, while
        // the same list object is left alone.
        if (_enabled && _folioViewUtils.getCurrentArticleTiles(_article) != _tiles) {
            removeContent();
            addContent();
        }
    }

    void removeContentAndDisableController() {
        // Guarded by _enabled so a second call neither removes the handler twice nor repeats
        // onExitFar.
        if (_enabled) {
            _enabled = false;
            _article.getScrollPositionChangedSignal().remove(_positionChangedHandler);
            removeContent();
        }
    }

    void enableController() {
        if (!_enabled) {
            _enabled = true;
            _article.getScrollPositionChangedSignal().add(_positionChangedHandler);
            addContent();
        }
    }

    void setDistanceFromFocusArticle(int distanceFromFocusArticle, boolean visibleToUser) {
        _distanceFromFocusArticle = distanceFromFocusArticle;
        _visibleToUser = visibleToUser;
        // applyFocus only re-sends focus when the zero or non-zero state flips, but a pending
        // named anchor is checked on each call.
        applyFocus();
    }

    void setImmediateVisibility(boolean visibleToUser) {
        _visibleToUser = visibleToUser;
        ScrollPosition position = _article.getScrollPosition();
        // Runs from the first to the last visible index, clamped to 0 and the page count; for
        // example first 2, last 4 with 3 pages touches only page 2.
        for (int page = Math.max(0, position.getFirstIndex()); page <= position.getLastIndex() && page < _pageContent.size(); page++) {
            for (IContent content : _pageContent.get(page)) {
                if (content instanceof OnImmediateScreenChangeListener) {
                    if (visibleToUser) {
                        ((OnImmediateScreenChangeListener) content).onImmediateScreenEnter();
                    } else {
                        ((OnImmediateScreenChangeListener) content).onImmediateScreenExit();
                    }
                }
            }
        }
    }

    /**
     * The pages that lost their window location in this pass leave the lifecycle.
     */
    void onLifecycleUpdateStarting() {
        // Collects the pages given a location by the latest updateWindowSize.
        Set<Integer> pages = new HashSet<Integer>();
        for (int page : _pageAtLocation) {
            if (page >= 0) {
                pages.add(page);
            }
        }
        for (Integer page : _activePages) {
            // A page active before but without a location now gets onExitFar; for example active
            // {2,3,4} and new {3,4,5} sends it to page 2 only, and page 5 is left to
            // setContentLifecycle.
            if (!pages.contains(page) && page < _pageContent.size()) {
                for (IContent content : _pageContent.get(page)) {
                    content.getLifecycleDelegate().onExitFar();
                }
            }
        }
        _activePages = pages;
    }

    /**
     * Keeps the window locations around the article's focus page that fall on its pages (along
     * the article's direction) and gives each of them its page.
     */
    void updateWindowSize(WindowSize windowSize) {
        Arrays.fill(_pageAtLocation, -1);
        int pageCount = _pageContent.size();
        if (pageCount == 0) {
            windowSize.consumeVerticalSlice();
            return;
        }
        // The focus index is clamped into the pages; for example focus 7 with 5 pages gives 4, and
        // -1 gives 0.
        int current = Math.max(0, Math.min(_article.getScrollPosition().getFocusIndex(), pageCount - 1));
        WindowLocation center = windowSize.getCenterLocation();
        int[] bounds = new int[2];
        if (_horizontal) {
            // Pages 0 to pageCount - 1 are the slice bounds around the current page, along the
            // article's axis.
            windowSize.unconsumeAroundHorizontalSlice(bounds, current, 0, pageCount - 1);
        } else {
            windowSize.unconsumeAroundVerticalSlice(bounds, current, 0, pageCount - 1);
        }
        for (WindowLocation location : WindowLocation.values()) {
            if (windowSize.get(location)) {
                // Each kept location's page is its offset from the center location added to the
                // current page; for example current 3 and a location one step past the center
                // gives page 4.
                _pageAtLocation[location.ordinal()] = current + location.getDistanceFromInView() - center.getDistanceFromInView();
            }
        }
    }

    /**
     * @return false when the content of the location's page does not fit in memory
     */
    boolean addMemoryEstimate(WindowLocation windowLocation) {
        int page = _pageAtLocation[windowLocation.ordinal()];
        // A location without a page needs no memory and counts as fitting.
        if (page >= 0) {
            for (IContent content : _pageContent.get(page)) {
                if (!_memoryManager.addContent(content, windowLocation, windowLocation.getLifecycleState())) {
                    // Stops at the first content that does not fit, so the page's later contents
                    // are not added for this location.
                    return false;
                }
            }
        }
        return true;
    }

    void setContentLifecycle(WindowLocation windowLocation, IContentLifecycle.LifecycleState state) {
        int page = _pageAtLocation[windowLocation.ordinal()];
        // A location without a page is skipped, which also keeps the index into _pageContent
        // non-negative.
        if (page < 0) {
            return;
        }
        // Only NEAR and FAR pass the sub-priority and location on.
        int subPriority = windowLocation.getSubPriorityWithinWindow();
        for (IContent content : _pageContent.get(page)) {
            IContentLifecycle delegate = content.getLifecycleDelegate();
            switch (state) {
                case IN_VIEW:
                    delegate.onInView();
                    break;
                case NEAR:
                    delegate.onNear(subPriority, windowLocation);
                    break;
                case FAR:
                    delegate.onFar(subPriority, windowLocation);
                    break;
                case OUTSIDE:
                    delegate.onOutside();
                    break;
                case EXIT_FAR:
                    delegate.onExitFar();
                    break;
                // Any other state leaves the contents untouched.
                default:
                    break;
            }
        }
    }

    void setContentScaleToDefault() {
        _scrollView.setScaleToDefault();
    }

    /* *** ScrollView2D.ScrollListener *** */

    /**
     * The focus page moves only when both visible edges lie past it on the same side, as for the
     * folio's articles.
     */
    @Override
    public void onScrollChanged(View view, int l, int t, int oldl, int oldt) {
        // Chunk indexes of the leading and trailing viewport edges along the article's axis.
        int first = _scrollView.getChunkIndex(_horizontal ? ScrollView2D.ViewportRegion.LEFT : ScrollView2D.ViewportRegion.TOP);
        int last = _scrollView.getChunkIndex(_horizontal ? ScrollView2D.ViewportRegion.RIGHT : ScrollView2D.ViewportRegion.BOTTOM);
        int focus = _article.getScrollPosition().getFocusIndex();
        // For example with focus 2: edges 3 and 4 give focus 3, edges 0 and 1 give focus 1, and
        // edges 1 and 3 straddle it and keep 2.
        if (first >= focus && last > focus) {
            focus = first;
        } else if (first < focus && last <= focus) {
            focus = last;
        }
        // Sent by this controller, so _positionChangedHandler does not scroll the view back to the
        // position it just reported; the offset is l or t along the axis.
        _article.setScrollPosition(new ScrollPosition(_horizontal ? l : t, first, last, focus), this, false);
    }

    /* *** IOverlayDataStore *** */

    @Override
    public synchronized void storeDataForOverlay(Overlay overlay, Object data) {
        // Synchronized so stores and reads of the shared map never interleave.
        _overlayData.put(overlay, data);
    }

    @Override
    public synchronized Object retrieveDataForOverlay(Overlay overlay) {
        return _overlayData.get(overlay);
    }

    /* *** private *** */

    private void addContent() {
        // Kept by reference for updateContent's identity check.
        _tiles = _folioViewUtils.getCurrentArticleTiles(_article);
        _horizontal = _folioViewUtils.getCurrentArticleLayoutPolicy(_article) == LayoutType.HORIZONTAL;
        // A fill dimension given to the constructor replaces the folio's frame size for every
        // page.
        _pageDimension = (_scaleHtmlArticlesToFillDimension != null)
                ? _scaleHtmlArticlesToFillDimension : _folioViewUtils.getCurrentFolioDimensions(_article.getFolio());
        int width = _pageDimension.width;
        int height = _pageDimension.height;
        // With no tiles, the dimension is set but no page, scroll size or position is set up.
        if (_tiles == null) {
            return;
        }

        // Starting at one frame makes the scrollable area at least one page in each direction.
        int right = width;
        int bottom = height;
        for (Tile tile : _tiles) {
            List<IContent> page = new ArrayList<IContent>();
            Rect bounds = tile.bounds;
            if (_scaleHtmlArticlesToFillDimension != null && tile.content instanceof HtmlAsset) {
                // HTML pages fill the frame when the folio scales them to fill.
                int i = _pageContent.size();
                // For example width 1024, horizontal, third tile: Rect(2048, 0, 3072, height).
                bounds = _horizontal ? new Rect(i * width, 0, (i + 1) * width, height) : new Rect(0, i * height, width, (i + 1) * height);
            }
            IContent content = _contentFactory.contentForTile(_article, tile, _context);
            // A tile with no content or bounds adds no view and does not widen the area, but keeps
            // its empty page list.
            if (content != null && bounds != null) {
                _scrollView.addView(content.getView(), createLayoutParams(bounds));
                page.add(content);
                right = Math.max(right, bounds.right);
                bottom = Math.max(bottom, bounds.bottom);
            }
            _pageContent.add(page);
        }

        Orientation orientation = _folioViewUtils.getArticleOrientation(_article);
        // Overlays are added in a second pass after all tiles' views, and their bounds never widen
        // the scrollable area.
        for (int i = 0; i < _tiles.size(); i++) {
            for (Overlay overlay : _tiles.get(i).overlays) {
                IOverlayView overlayView = _overlayFactory.contentForOverlay(_context, _article, overlay, this, orientation);
                Rect bounds = _folioViewUtils.getCurrentOverlayBounds(overlay, orientation);
                if (overlayView != null && bounds != null) {
                    _scrollView.addView(overlayView.getView(), createLayoutParams(bounds));
                    _pageContent.get(i).add(overlayView);
                }
            }
        }

        ScrollView2D.SnappingType snapping = _folioViewUtils.isCurrentArticleSmoothscrolling(_article)
                ? ScrollView2D.SnappingType.NONE
                : (_horizontal ? ScrollView2D.SnappingType.HORIZONTAL_ONLY : ScrollView2D.SnappingType.VERTICAL_ONLY);
        // Sizes are given as a page size and a page count; for example right 3072 with width 1024
        // gives 3.0 pages.
        _scrollView.setDimensionsOfScrollableContent(snapping, width, right / (float) width, height, bottom / (float) height);

        // HTML pages zoom themselves; other pages zoom in the scroll view when the article allows it.
        boolean zoomable = _article.isZoomingEnabled() && !_folioViewUtils.isCurrentArticleHTML(_article);
        _scrollView.setScalingEnabled(zoomable);
        _scrollView.setDoubletapEnabled(zoomable);
        // For example a scale of 0.5 allows zoom from 0.5 up to 2.0.
        _scrollView.setScalingLimits(_scale, _scale, _scale * MAX_ZOOM, true);

        // Scrolls only after the content dimensions are set, so the page offset falls inside the
        // area.
        scrollToCurrentPosition();
        applyFocus();
        if (_visibleToUser) {
            setImmediateVisibility(true);
        }
    }

    private void removeContent() {
        for (List<IContent> page : _pageContent) {
            for (IContent content : page) {
                // Every content leaves the lifecycle before its view is removed.
                content.getLifecycleDelegate().onExitFar();
                if (content instanceof HtmlAssetView) {
                    ((HtmlAssetView) content).detachAnalyticsContentTracker();
                }
            }
        }
        _scrollView.getContentView().removeAllViews();
        _pageContent.clear();
        _activePages.clear();
        Arrays.fill(_pageAtLocation, -1);
        // Resetting to null makes the next applyFocus send focus to the rebuilt content.
        _focusApplied = null;
        // Cleared so a later updateContent always sees the tiles as changed.
        _tiles = null;
    }

    private static RelativeLayout.LayoutParams createLayoutParams(Rect bounds) {
        // The tile's bounds become the view's size and its left and top margins in the content
        // layout.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bounds.width(), bounds.height());
        params.leftMargin = bounds.left;
        params.topMargin = bounds.top;
        return params;
    }

    private void scrollToCurrentPosition() {
        if (_enabled && _pageDimension != null) {
            // Ends any running animation first so it cannot carry the view away from the new
            // position.
            _scrollView.finishAnimation();
            int page = _article.getScrollPosition().getFocusIndex();
            if (_horizontal) {
                // For example width 1024 and focus page 2 scroll to x 2048.
                _scrollView.scrollToScaledPosition(_pageDimension.width * page, 0);
            } else {
                _scrollView.scrollToScaledPosition(0, _pageDimension.height * page);
            }
        }
    }

    /**
     * The content of the focus article has the focus (and its HTML is tracked); all other content
     * loses it. A named anchor waiting on the focus article is shown in its HTML.
     */
    private void applyFocus() {
        boolean focused = _distanceFromFocusArticle == 0;
        // Acts only when the focused state changes or after a rebuild, so repeated calls do not
        // re-send focus.
        if (_focusApplied == null || _focusApplied != focused) {
            _focusApplied = focused;
            for (List<IContent> page : _pageContent) {
                for (IContent content : page) {
                    if (focused) {
                        content.getLifecycleDelegate().onFocus();
                    } else {
                        content.getLifecycleDelegate().onUnfocus();
                    }
                    if (content instanceof HtmlAssetView) {
                        if (focused) {
                            ((HtmlAssetView) content).setAnalyticsContentTracker(_analyticsFolioController, true);
                        } else {
                            ((HtmlAssetView) content).detachAnalyticsContentTracker();
                        }
                    }
                }
            }
        }
        if (focused) {
            // The anchor is read and reset here, so only one focused pass consumes it, and every
            // HTML view of the article receives it.
            String namedAnchor = _article.getAndResetNamedAnchor();
            if (namedAnchor != null) {
                for (List<IContent> page : _pageContent) {
                    for (IContent content : page) {
                        if (content instanceof HtmlAssetView) {
                            ((HtmlAssetView) content).navToNamedAnchor(namedAnchor);
                        }
                    }
                }
            }
        }
    }
}
