package bravimex.hub.folioview.controller;

import bravimex.hub.MainApplication;
import bravimex.hub.R;
import bravimex.hub.analytics.AnalyticsFolioController;
import bravimex.hub.configuration.SettingsService;
import bravimex.hub.content.MediaPlaybackManager;
import bravimex.hub.content.MemoryManager;
import bravimex.hub.content.delegates.IContentLifecycle;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.foliomodel.Dimension;
import bravimex.hub.foliomodel.LayoutType;
import bravimex.hub.folioview.FolioActivity;
import bravimex.hub.folioview.model.FolioViewModel;
import bravimex.hub.folioview.toc.TocListView;
import bravimex.hub.folioview.view.FolioDrawerLayout;
import bravimex.hub.folioview.view.FolioView;
import bravimex.hub.folioview.view.ScrollView2D;
import bravimex.hub.model.Article;
import bravimex.hub.model.Folio;
import bravimex.hub.model.ScrollPosition;
import bravimex.hub.signal.ChangeSignalMessage;
import bravimex.hub.signal.Signal;
import bravimex.hub.signal.collection.SignalingArrayList;
import bravimex.hub.utils.ActivityLifecycleService;
import bravimex.hub.utils.CollectionUtils;
import bravimex.hub.utils.DpsIterator;
import bravimex.hub.utils.concurrent.CalledFromWrongThreadException;
import bravimex.hub.utils.concurrent.ThreadUtils;
import bravimex.hub.utils.factories.ViewFactory;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

/**
 * Lays out the folio's articles side by side in a horizontally snapping ScrollView2D and keeps the
 * folio scroll position in step with user scrolling. It also gives each nearby article controller
 * a content lifecycle window within the memory estimates. Controllers are cached by article index
 * in a loaded and an unloaded sparse array, and an index is kept in at most one of them.
 */
public class FolioViewController implements ScrollView2D.ScrollListener {
  /**
   * One slot per WindowLocation ordinal in _controllerAtWindowLocation.
   */
  private static final int WINDOW_LOCATION_LENGTH = WindowLocation.values().length;

  @Inject ViewFactory              _viewFactory;
  @Inject ViewControllerFactory    _controllerFactory;
  @Inject FolioViewUtils           _folioViewUtils;
  @Inject SettingsService          _settingsService;
  @Inject NavigationController     _navController;
  @Inject AnalyticsFolioController _analyticsFolioController;
  @Inject ActivityLifecycleService _activityLifecycleService;
  @Inject MemoryManager            _memoryManager;
  @Inject ThreadUtils              _threadUtils;
  @Inject FolioViewModel           _folioViewModel;
  @Inject MediaPlaybackManager    _mediaManager;

  private Folio                           _folio                     = null;
  private HashSet<Integer>                _lastVisibleWindowSet      = new HashSet<Integer>();
  private Context                         _context                   = null;
  private ScrollView2D                    _scrollView                = null;
  private float                           _folioScale                = 1f;
  private boolean                         _needsLifecycleWindowUpdate = false;
  private boolean                         _activityPaused = false;
  /**
   * Only the latest change received while paused is kept, together with the old value of the
   * first one. It is replayed after resume against that first old value.
   */
  private ChangeSignalMessage<ScrollPosition> _scrollChangeWhilePaused = null;
  private ScrollPosition _oldScrollPositionWhilePaused = null;

  /** Used to keep track of memory estimates for content lifecycle windows. */
  private final WindowSize _remainingWindowSize = new WindowSize();

  /** Keeps track of ArticleViewController which should exist at a window location. */
  private final ArticleViewController[] _controllerAtWindowLocation = new ArticleViewController[WINDOW_LOCATION_LENGTH];

  private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _positionChangedHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
    @Override
    public void onDispatch(ChangeSignalMessage<ScrollPosition> changeMessage) {
      handleScrollPositionChange(changeMessage);
    }
  };

  private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
    @Override
    public void onDispatch(Activity activity) {
      // Pauses of other activities are ignored. So are pauses after onDestroy has set _folio to
      // null.
      if (activity instanceof FolioActivity && _folio != null) {
        _activityPaused = true;
      }
    }
  };

  private final Signal.Handler<Activity> _activityPostResumeHandler = new Signal.Handler<Activity>() {
    @Override
    public void onDispatch(Activity activity) {
      if (activity instanceof FolioActivity && _folio != null) {
        _activityPaused = false;
        // The stored change is applied once and then cleared, so a later resume does not replay
        // it.
        if (_scrollChangeWhilePaused != null) {
          handleScrollPositionChange(_scrollChangeWhilePaused);
          _scrollChangeWhilePaused = null;
        }
      }
    }
  };

  private final Signal.Handler<Activity> _activityDestroyedHandler = new Signal.Handler<Activity>() {
    @Override
    public void onDispatch(Activity activity) {
      if (activity instanceof FolioActivity) {
        // Removes everything added in initializeViews. The scroll position handler is removed
        // separately in onDestroy.
        _activityLifecycleService.getActivityPausedSignal().remove(_activityPausedHandler);
        _activityLifecycleService.getActivityDestroyedSignal().remove(_activityDestroyedHandler);
        _activityLifecycleService.getActivityPostResumedSignal().remove(_activityPostResumeHandler);
        _memoryManager.getInvalidateReservedMemorySignal().remove(_updateContentLifecycleHandler);
      }
    }
  };

  private final Signal.Handler<Void> _updateContentLifecycleHandler = new Signal.Handler<Void>() {
    @Override
    public void onDispatch(Void v) {
      updateContentLifecycleWindows(_folio.getScrollPosition());
    }
  };

  private final boolean _scaleHtmlArticlesToFill;

  /** View which contains _scrollView. */
  private final FolioView _folioView;

  private Dimension _scaleHtmlArticlesToFillDimension;
  private final SparseArray<ArticleViewController> _loadedArticleControllers;
  private final SparseArray<ArticleViewController> _unloadedArticleControllers;
  private final FolioDrawerLayout _drawerLayout;
  private final TocListView _tocView;

  /**
   * Creates a FolioViewController.
   * @param folio
   *          The Folio that the articles represent.
   * @param context
   */
  FolioViewController(Folio folio, Context context) {
    // Both arguments are required; null throws IllegalArgumentException.
    if (folio == null) {
      throw new IllegalArgumentException("Folio must not be null.");
    }

    if (context == null) {
      throw new IllegalArgumentException("Context must not be null.");
    }

    // Injection must come first, because every @Inject field below is read right away, for example
    // _settingsService in getScaleHtmlArticlesToFill and _viewFactory when the views are created.
    MainApplication.getApplication().getApplicationGraph().inject(this);

    _context = context;
    _folio = folio;
    _scaleHtmlArticlesToFill = getScaleHtmlArticlesToFill();

    _loadedArticleControllers = new SparseArray<ArticleViewController>();
    _unloadedArticleControllers = new SparseArray<ArticleViewController>();
    /* Initialize the Views. */
    _drawerLayout = _viewFactory.createFolioView(_context);
    _tocView = (TocListView) _drawerLayout.findViewById(R.id.tocListContainer);
    _folioView = (FolioView) _drawerLayout.findViewById(R.id.folioViewContainer);
    // The scroll view needs the measured width and height for its scale, so it is built on the
    // first size change and not here.
    _folioView.setOnSizeChangedListener(new FolioView.OnSizeChangedListener() {
      @Override
      public void onSizeChanged(int width, int height) {
        initializeViews(width, height);
      }
    });

    /* Subscribe to scroll position changes. */
    _folio.getScrollPositionChangedSignal().add(_positionChangedHandler);

  }

  /**
   * Builds the scroll view on the first size change only. Later size changes, such as a rotation,
   * are only logged, so the scale stays the one computed for the first size.
   */
  private void initializeViews(int viewWidth, int viewHeight) {
    if (_scrollView == null) {
      _scrollView = _viewFactory.createScrollView(_context);
      _scrollView.addScrollListener(this);
      _scrollView.setHorizontalOverscrollType(ScrollView2D.OverscrollType.NONE);
      _scrollView.setScalingEnabled(false);
      _scrollView.setDoubletapEnabled(false);
      // Index 0 puts the scroll view below any other children of the folio view.
      _folioView.addView(_scrollView, 0);

      layoutFolioScrollView(viewWidth, viewHeight);

      // At BEGINNING, navigation starts at the last article for a right-bound folio and at the
      // first otherwise. Either branch needs at least one article, because get() on an empty list
      // throws.
      if (_folio.getScrollPosition().equals(ScrollPosition.BEGINNING)) {
        if (_folio.isRightBinding()) {
          Article article = _folio.getArticles().get(_folio.getArticles().size() - 1);
          _navController.setFolioPosition(article);
        } else {
          _navController.setFolioPosition(_folio.getArticles().get(0));
        }
      } else {
        scrollToCurrentPosition();
      }

      // These handlers are added only in this first-size branch, so they are registered once.
      // _activityDestroyedHandler removes the same set.
      _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
      _activityLifecycleService.getActivityDestroyedSignal().add(_activityDestroyedHandler);
      _activityLifecycleService.getActivityPostResumedSignal().add(_activityPostResumeHandler);
      _memoryManager.getInvalidateReservedMemorySignal().add(_updateContentLifecycleHandler);
      _memoryManager.onLifecycleWindowsInvalidated();
    } else {
      DpsLog.d(DpsLogCategory.FOLIO_CONTROLLER, "Rotation yuck: Reinitializing FolioViewController. This isn't officially supported and may cause problems.");
    }
  }

  /**
   * While paused, the change is stored for replay instead of applied. Visibility is updated only
   * when the visible range changes. Media and memory react only when the focus index changes.
   */
  private void handleScrollPositionChange(ChangeSignalMessage<ScrollPosition> changeMessage) {
    if (_activityPaused) {
      if (_scrollChangeWhilePaused == null) {
        _oldScrollPositionWhilePaused = changeMessage.getOldValue();
      }
      _scrollChangeWhilePaused = changeMessage;
    } else {
      ScrollPosition oldScrollPosition = _oldScrollPositionWhilePaused != null ? _oldScrollPositionWhilePaused : changeMessage.getOldValue();
      _oldScrollPositionWhilePaused = null;
      ScrollPosition newScrollPosition = changeMessage.getNewValue();

      if (oldScrollPosition.getFirstIndex() != newScrollPosition.getFirstIndex() || oldScrollPosition.getLastIndex() != newScrollPosition.getLastIndex()) {
        handleImmediateVisibilityChange(newScrollPosition);
      }

      if (oldScrollPosition.getFocusIndex() != newScrollPosition.getFocusIndex()) {
        _mediaManager.onFocusArticleChanged();
        _memoryManager.onLifecycleWindowsInvalidated();
      }

      // onScrollChanged sends with this as sender, and those positions already match the scroll
      // view. Only changes from other senders stop the animation and jump to the focus article.
      if (changeMessage.getSender() != this) {
        _scrollView.finishAnimation();
        scrollToCurrentPosition();
      }
    }
  }

  /**
   * The frame is the view size when HTML articles fill, and the folio dimensions otherwise.
   * Example: a 1536x2048 folio in a 768x1024 view gives a scale of min(0.5, 0.5, maximum) = 0.5
   * and a 768x1024 scroll view. A 1024x768 folio in a 2048x1536 view fits at 2 but is capped by
   * ScaleUpFoliosMaximum, which defaults to 1.
   */
  private void layoutFolioScrollView(int viewWidth, int viewHeight) {
    Dimension frameSize;
    int folioContentWidth;
    int folioContentHeight;
    if (_scaleHtmlArticlesToFill) {
      _scaleHtmlArticlesToFillDimension = new Dimension(viewWidth, viewHeight);
      frameSize = _scaleHtmlArticlesToFillDimension;
      _folio.setScaleHtmlArticlesToFillDimension(_scaleHtmlArticlesToFillDimension);
    } else {
      frameSize = _folioViewUtils.getCurrentFolioDimensions(_folio);
    }

    folioContentWidth = frameSize.width;
    folioContentHeight = frameSize.height;

    float scaleUpFoliosMaximum = getScaleUpFoliosMaximum();

    float xScalingMultiple = viewWidth / (float) frameSize.width;
    float yScalingMultiple = viewHeight / (float) frameSize.height;

    // In fill mode the frame already equals the view, so the scale stays 1.
    _folioScale = _scaleHtmlArticlesToFill ? 1f : Math.min(Math.min(xScalingMultiple, yScalingMultiple), scaleUpFoliosMaximum);
    _folioViewModel.setCurrentFolioAnchorScale(_folioScale);
    int scaledFolioContentWidth = Math.round(_folioScale * frameSize.width);
    int scaledFolioContentHeight = Math.round(_folioScale * frameSize.height);

    _scrollView.setScalingFactor(_folioScale, _folioScale, new Rect(0, 0, scaledFolioContentWidth, scaledFolioContentHeight), true);
    FrameLayout.LayoutParams scrollViewParams = new FrameLayout.LayoutParams(scaledFolioContentWidth, scaledFolioContentHeight, Gravity.CENTER);
    _scrollView.setLayoutParams(scrollViewParams);
    int articleCount = _folio.getArticles().size();

    // The content is articleCount chunks, each folioContentWidth wide, in unscaled units. This
    // matches the leftMargin of width * index used in getArticleController.
    _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.HORIZONTAL_ONLY, folioContentWidth, articleCount, folioContentHeight, 1.0f);
  }

  private boolean getScaleHtmlArticlesToFill() {
    Boolean scaleHtmlArticlesToFill = _settingsService.getBoolean("ScaleHtmlArticlesToFill");
    // A missing setting counts as false.
    return scaleHtmlArticlesToFill != null && scaleHtmlArticlesToFill;
  }

  private float getScaleUpFoliosMaximum() {
    Float scaleUpFoliosMaximum = _settingsService.getFloat("ScaleUpFoliosMaximum");
    // First, try to get the setting from the app. If that fails, provide a default value of 1.0
    // so it doesn't get scaled up automatically.
    float scaleUpFolioMaximum = (null != scaleUpFoliosMaximum) ? scaleUpFoliosMaximum.floatValue() : 1.0f;
    // Clamped to at least 1. The setting can therefore only allow upscaling and never shrinks a
    // folio below its fitted size.
    return Math.max(scaleUpFolioMaximum, 1.0f);
  }

  /**
   * Must run on the main thread. Walks outward from the focus article, and each controller takes
   * the still-free window locations on its side; the focus article may take any location. Each
   * location has at most one controller. Loaded controllers the walk does not reach are disabled.
   * Memory estimates are then added in location order, and from the first one that fails, that
   * location and all later ones get FAR.
   */
  private void updateContentLifecycleWindows(ScrollPosition scrollPosition) {
    if (!_threadUtils.isMainThread()) {
      throw new CalledFromWrongThreadException("Must update content windows on the ui thread");
    }

    // Reentry while a pass is active only sets the flag. The end of this method checks it and runs
    // again with the scroll position current at that time.
    if (_memoryManager.isMemoryPassActive()) {
      // NOTE: We will be called again when the memory pass is finished so we can
      // just bail early here.
      _needsLifecycleWindowUpdate = true;
      return;
    }

    _memoryManager.startMemoryPass();
    _remainingWindowSize.setLocationsToInitialValues();

    // Reset the controllers but retain the array.
    for (int i = 0; i < _controllerAtWindowLocation.length; ++i) {
      _controllerAtWindowLocation[i] = null;
    }

    // We use the following approach:
    // Walk up and down through the folio from the focus article until every
    // nearby article has been checked. We keep track of the windows being
    // used by keeping track in the windows array (knowing that we also know
    // that the focused article has precedence in being able to reserve
    // memory). We also keep track of what articles have been walked to remove
    // old lifecycle events in the end.
    {
      // Starts as every loaded controller. Each one the walk reaches is removed, so whatever is
      // left at the end gets disabled.
      Set<ArticleViewController> previous = CollectionUtils.sparseArrayToSet(_loadedArticleControllers);
      Set<ArticleViewController> current = new HashSet<ArticleViewController>();

      SignalingArrayList<Article> articles = _folio.getArticles();
      int focusIndex = scrollPosition.getFocusIndex();

      DpsIterator<Article> itr = new DpsIterator<Article>(articles, focusIndex, DpsIterator.TraversalType.OUTWARD_HIGH_INDEX_FIRST, false);
      // These record how far each side has been walked. The stop tests below use them to tell
      // whether a side can still yield articles.
      int maxIndex = focusIndex;
      int minIndex = focusIndex;
      while (itr.hasNext()) {
        int index = itr.getIndexOfNextItem();
        if (index > focusIndex) {
          maxIndex = index;
        } else if (index < focusIndex) {
          minIndex = index;
        }

        // next() runs before the skip checks so the iterator still advances past skipped articles.
        Article article = itr.next();

        // Skip articles on a side whose window locations are all used up.
        if (index > focusIndex && !_remainingWindowSize.containsEnabledRightSideWindowLocation()) {
          continue;
        } else if (index < focusIndex && !_remainingWindowSize.containsEnabledLeftSideWindowLocation()) {
          continue;
        }

        // Compute the distance from the focus article in terms of logical to right binding (the way the
        // scrollview sees it). This helps us disable windows by direction until we run out.
        int distanceFromFocus = 0;
        if (_folio.isRightBinding()) {
          // Example for right binding: with 5 articles, focusIndex 0 and article index 3, the
          // distance is 5 - 3 - 1 - 0 = 1.
          distanceFromFocus = articles.size() - article.getIndex() - 1 - focusIndex;
        } else {
          distanceFromFocus = article.getIndex() - focusIndex;
        }

        ArticleViewController controller = getArticleController(article, index, distanceFromFocus, distanceFromFocus == 0);

        // The controller is still in use, so it must not be disabled below.
        previous.remove(controller);

        // Using the focus article window location as a starting point, exclude window locations
        // on the opposite side of other articles.
        WindowSize windowSize = controller.getWindowSize(); // This should not be null at this point!
        if (index == focusIndex) {
          // The focus article may take any free location and always has IN_VIEW as its center.
          windowSize.copyEnabledWindowLocations(_remainingWindowSize);
          windowSize.setCenterLocation(WindowLocation.IN_VIEW);
        } else if (index > focusIndex) {
          windowSize.copyEnabledRightWindowLocations(_remainingWindowSize);
        } else {
          windowSize.copyEnabledLeftWindowLocations(_remainingWindowSize);
        }
        controller.updateWindowSize(windowSize);

        // Disable all the current window locations we gave to the controller since we know
        // it will only use props currently enabled in the window size. We do this because we
        // want the windows to be filled by direction. So first right from the focus and then
        // left etc.
        _remainingWindowSize.disableFrom(windowSize);

        // Set the window locations we are going to use (used below to disable the rest).
        for (WindowLocation location : WindowLocation.values()) {
          if (windowSize.get(location)) {
            int i = location.ordinal();
            // Each location may belong to one controller only; a second claim throws.
            if (_controllerAtWindowLocation[i] != null) {
              throw new IllegalStateException("Article controller was not null at location " + location);
            }

            _controllerAtWindowLocation[i] = controller;

            current.add(controller);
          }
        }

        // If the focus index keep walking until both sides have been used.
        // Otherwise, figure out which direction to stop the search in.
        if (index == focusIndex) {
          // At the focus article, the walk stops only once no location is free at all.
          if (!_remainingWindowSize.containsEnabledWindowLocation()) {
            break;
          }
        } else if (index > focusIndex) {
          // Stop when the right side has no free location and the left side is either walked down
          // to index 0 or also full. The branch below mirrors this for the left side.
          if (!_remainingWindowSize.containsEnabledRightSideWindowLocation() && (minIndex <= 0 || !_remainingWindowSize.containsEnabledLeftSideWindowLocation())) {
            break;
          }
        } else {
          if (!_remainingWindowSize.containsEnabledLeftSideWindowLocation() && (maxIndex >= articles.size() - 1 || !_remainingWindowSize.containsEnabledRightSideWindowLocation())) {
            break;
          }
        }
      }

      // Remove any controllers that are no longer referenced from the cache.
      for (ArticleViewController controller: previous) {
        // Moves the controller into the unloaded cache for reuse.
        disableArticleController(controller);
      }

      // Prepare these controllers for active content windows.
      for (ArticleViewController controller : current) {
        // Runs before distances are reset and before any lifecycle state is set.
        controller.onLifecycleUpdateStarting();
      }

      // Set distances from focus article in case they changed.
      for (ArticleViewController controller: current) {
        int distanceFromFocus = controller.getIndex() - focusIndex;
        controller.setDistanceFromFocusArticle(distanceFromFocus, distanceFromFocus == 0);

        // Swing back articles to their default article scales
        if (distanceFromFocus != 0) {
          controller.setArticleScaleToDefault();
        }
      }
    }

    // Set the lifecycle windows.
    int w = 0;
    // Afterwards, w is the first location whose estimate failed, or WINDOW_LOCATION_LENGTH if all
    // of them fit.
    for (; w < WINDOW_LOCATION_LENGTH; ++w) {
      ArticleViewController controller = _controllerAtWindowLocation[w];

      // If the controller doesn't satisfy the memory estimate for the chosen window size we need to
      // set the rest (including the current location) to far and start setting windows from the top
      // down when the memory becomes available.
      if (controller != null && !controller.addMemoryEstimate(WindowLocation.values()[w])) {
        DpsLog.w(DpsLogCategory.MEMORY, "Unable to fit all content within the memory estimates. " +
            "Setting FAR on all remaining content starting with window location %s", WindowLocation.values()[w]);
        break;
      }
    }

    // If we run out of memory before reaching the location where we want to set the FAR content
    // window then we set it here and set lifecycle events on the remaining content starting from
    // the top.
    for (int i = w; i < WINDOW_LOCATION_LENGTH; ++i) {
      ArticleViewController controller = _controllerAtWindowLocation[i];
      if (controller != null) {
        controller.setContentLifecycle(WindowLocation.values()[i], IContentLifecycle.LifecycleState.FAR);
      }
    }

    // Set the lifecycle events starting from the top.
    for (int i = 0; i < w; ++i) {
      ArticleViewController controller = _controllerAtWindowLocation[i];
      if (controller != null) {
        WindowLocation loc = WindowLocation.values()[i];
        controller.setContentLifecycle(loc, loc.getLifecycleState());
      }
    }

    // The pass must end before the recheck. Otherwise the recursive call would see an active pass
    // and only set the flag again.
    _memoryManager.endMemoryPass();

    if (_needsLifecycleWindowUpdate) {
      _needsLifecycleWindowUpdate = false;
      DpsLog.d(DpsLogCategory.FOLIO_CONTROLLER, "Lifecycle windows changed during current lifecycle window update. Changing windows again.");
      updateContentLifecycleWindows(_folio.getScrollPosition());
    }
  }

  /**
   * Marks every article from the first to the last index, inclusive, as immediately visible,
   * creating controllers as needed. Indexes visible last time but not now are switched off if they
   * are still loaded.
   */
  private void handleImmediateVisibilityChange(ScrollPosition scrollPosition) {
    Set<Integer> prevVisibleWindows = _lastVisibleWindowSet;
    _lastVisibleWindowSet = new HashSet<Integer>();
    for (int i = scrollPosition.getFirstIndex(); i <= scrollPosition.getLastIndex(); i++) {
      Article article = _folio.getArticles().get(i);

      // Set the article controller to immediate state.
      ArticleViewController controller = getArticleController(article, i, i - scrollPosition.getFocusIndex(), true);
      controller.setImmediateVisibility(true);

      // Remove the index from the previous visible set.
      prevVisibleWindows.remove(i);

      // Add the index to the current visible set.
      _lastVisibleWindowSet.add(i);
    }

    // Any remaining items in the last visible window set an no longer visible.  Make sure that if they exist in the cache
    // that their visibility properties are turned off.
    for (Integer i : prevVisibleWindows) {
      // Such an index may have been disabled since, so only loaded controllers are touched.
      ArticleViewController controller = _loadedArticleControllers.get(i);
      if (controller != null) {
        controller.setImmediateVisibility(false);
      }
    }
  }

  /**
   * Focus moves only when both viewport chunks lie past it on the same side. Example: with focus
   * 3, chunks 4 and 4 give 4, chunks 2 and 2 give 2, and chunks 3 and 4, which straddle the focus,
   * keep 3.
   */
  @Override
  public void onScrollChanged(View v, int l, int t, int oldl, int oldt) {
    // Get the current viewport centers.
    int left = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
    int right = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);

    // Get the current focus index
    int currentFocusIndex = _folio.getScrollPosition().getFocusIndex();

    // Get the new focus index
    int newFocusIndex = 0;
    if (left >= currentFocusIndex && right > currentFocusIndex) {
      // Shifting to the right
      newFocusIndex = left;
    } else if (left < currentFocusIndex && right <= currentFocusIndex) {
      // Shifting to the left
      newFocusIndex = right;
    } else {
      newFocusIndex = currentFocusIndex;
    }

    ScrollPosition scrollPosition = new ScrollPosition(l, left, right, newFocusIndex);
    // Passing this as sender stops handleScrollPositionChange from scrolling the view back.
    _folio.setScrollPosition(scrollPosition, this, false);
  }

  public View getView() {
    return _drawerLayout;
  }

  /**
   * Unreferences all instances of articleViewControllers.
   */
  public void onDestroy() {
    // With _folio null, the pause and resume handlers ignore later events.
    if (_folio != null) {
      _folio.getScrollPositionChangedSignal().remove(_positionChangedHandler);
      _folio = null;
    }
    
    if (_tocView != null) {
      _tocView.onDestroy();
    }

    // Iterates a clone because disableArticleController removes entries from
    // _loadedArticleControllers.
    SparseArray<ArticleViewController> controllers = _loadedArticleControllers.clone();
    for (int i = 0; i < controllers.size(); ++i) {
      disableArticleController(controllers.valueAt(i));
    }
    controllers.clear();

    _analyticsFolioController.notifyOfRemovingFolio();
  }

  /**
   * Moves a controller from the loaded to the unloaded cache. It throws if the index is not loaded
   * or is already unloaded, which keeps each index in at most one cache.
   */
  private void disableArticleController(ArticleViewController controller) {
    controller.removeContentAndDisableController();

    // Move the controller from the loaded cache to the unloaded cache so it can be reused later.
    int index = controller.getIndex();

    // Protect ourselves from not being able to find the controller by throwing an exception.
    if (_loadedArticleControllers.get(index) != null) {
      _loadedArticleControllers.remove(index);
    } else {
      throw new IllegalStateException("Cannot remove article at index " + index + ". Controller not found.");
    }

    // Protect ourselves from putting the same controller twice in the index by throwing an exception.
    if (_unloadedArticleControllers.get(index) != null) {
      throw new IllegalStateException("We already created a controller for article with index " + index);
    } else {
      _unloadedArticleControllers.put(index, controller);
    }
  }

  /**
   * Looks in the loaded cache first, then re-enables an unloaded controller, and otherwise creates
   * one. A new view is placed at leftMargin = frame width * index, for example 768 * 3 = 2304, and
   * its view id is the article index. A new controller gets its distance from the factory, a
   * reused one from setDistanceFromFocusArticle.
   */
  private ArticleViewController getArticleController(Article article, int articleIndex, int distanceFromFocus, boolean visibleToUser) {
    ArticleViewController controller = _loadedArticleControllers.get(articleIndex);
    if (controller == null) {
      // Create controller and add its view to our scrollview
      // NOTE: We only add controllers and the articles are sorted in the views
      // but for now that is fine. This works fine as long as we're always loading
      // the content on demand.
      // Check for reusable controller
      controller = _unloadedArticleControllers.get(articleIndex);
      if (controller == null) {
        DpsLog.d(DpsLogCategory.FOLIO_CONTROLLER, "Creating article controller (%d): %s", articleIndex, article.getId());
        controller = _controllerFactory.createArticleController(article, articleIndex, _context, distanceFromFocus, visibleToUser, _folioScale, _scaleHtmlArticlesToFill ? _scaleHtmlArticlesToFillDimension : null);

        Dimension frameSize = _folioViewUtils.getCurrentFolioDimensions(_folio);
        RelativeLayout.LayoutParams webViewParams;
        if (_scaleHtmlArticlesToFill) {
          webViewParams = new RelativeLayout.LayoutParams(_scaleHtmlArticlesToFillDimension.width, _scaleHtmlArticlesToFillDimension.height);
          webViewParams.leftMargin = _scaleHtmlArticlesToFillDimension.width * articleIndex;
        } else {
          webViewParams = new RelativeLayout.LayoutParams(frameSize.width, frameSize.height);
          webViewParams.leftMargin = frameSize.width * articleIndex;
        }
        controller.getView().setId(articleIndex);
        _scrollView.addView(controller.getView(), webViewParams);

        // Update positions of articles for horizontal magazine mode.
        updateFlattenedArticlePosition(controller, distanceFromFocus);
      } else {
        _unloadedArticleControllers.remove(articleIndex);
        controller.enableController();

        // Update positions of articles for horizontal magazine mode.
        updateFlattenedArticlePosition(controller, distanceFromFocus);

        // Set distance and immediate state.
        controller.setDistanceFromFocusArticle(distanceFromFocus, visibleToUser);
      }

      // Add the controller to the cache.
      _loadedArticleControllers.put(articleIndex, controller);
    } else {
      // Update positions of articles for horizontal magazine mode.
      updateFlattenedArticlePosition(controller, distanceFromFocus);
    }

    return controller;
  }

  /**
   * Updates the flattened content positions for any articles that are in a
   * non-default position (e.g. HORIZONTAL).  This handles updating any layout
   * policies that change due to the flattening effect.
   * @param controller the article controller for the article.
   * @param distanceFromFocusArticle distance from focus. negative numbers indicate an article on left, 0 indicates focus, positive numbers indicate an article on right
   */
  private void updateFlattenedArticlePosition(ArticleViewController controller, int distanceFromFocusArticle) {
      // Horizontal articles left of the focus show their last page and those on the right their
      // first, so scrolling across article edges meets the adjacent pages.
      if (distanceFromFocusArticle != 0) {
        Article article = controller.getArticle();
        if (distanceFromFocusArticle < 0 && _folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL) {
          // Force the article scroll position to the last page.
          _navController.setArticlePosition(article, NavigationController.ArticleBoundary.LAST);
        } else if (distanceFromFocusArticle > 0 && _folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL) {
          // Force the article scroll position to the first page.
          _navController.setArticlePosition(article, NavigationController.ArticleBoundary.FIRST);
        }
      }
  }

  private void scrollToCurrentPosition() {
    int frameWidth = _folioViewUtils.getCurrentFolioDimensions(_folio).width;
    // Example: a frame width of 768 and focus index 2 scroll to 1536.
    _scrollView.scrollToScaledPosition(frameWidth * _folio.getScrollPosition().getFocusIndex(), 0);
  }
}
