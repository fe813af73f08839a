/*
 * Manages one article's page in the folio viewer. It shows a placeholder info view until the
 * article's manifest is loaded, then swaps in a content controller built by the factory. The
 * constructor injects dependencies, creates the root view and subscribes to the article's change
 * signal. When the manifest-loaded property changes, the handler resets the right-binding
 * position, posts displayArticleContent to the UI thread and invalidates memory windows.
 * Lifecycle, visibility, window-size and memory calls go to the content controller when one
 * exists, and otherwise fall back to simple defaults.
 */
package bravimex.hub.folioview.controller;

import bravimex.hub.MainApplication;
import bravimex.hub.R;
import bravimex.hub.content.MemoryManager;
import bravimex.hub.content.delegates.IContentLifecycle;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.foliomodel.Dimension;
import bravimex.hub.foliomodel.LayoutType;
import bravimex.hub.folioview.view.ArticleInfoView;
import bravimex.hub.folioview.view.ArticleView;
import bravimex.hub.model.Article;
import bravimex.hub.model.PropertyChange;
import bravimex.hub.model.ScrollPosition;
import bravimex.hub.signal.Signal;
import bravimex.hub.utils.concurrent.ThreadUtils;
import bravimex.hub.utils.factories.ViewFactory;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import java.util.List;

import javax.inject.Inject;

public class ArticleViewController {

    private final ArticleView _articleView;
    private ArticleInfoView _articleInfoView;

    private Article _article = null;
    private int _index = -1;
    private Context _context = null;
    private ArticleContentViewController _contentController = null;
    /**
     * Starts at Integer.MAX_VALUE until the constructor stores the real distance. The value is
     * kept so that a content controller created later receives the latest distance.
     */
    private int _distanceFromFocusArticle = Integer.MAX_VALUE;
    private boolean _visibleToUser = false;
    private Dimension _scaleHtmlArticlesToFillDimension = null;
    /**
     * getWindowSize returns this instance, but updateWindowSize works on the object passed in.
     */
    private WindowSize _windowSize = new WindowSize();
    private float _scale = 1.0f;

    @Inject
    ViewControllerFactory _controllerFactory;
    @Inject
    ViewFactory _viewFactory;
    @Inject
    FolioViewUtils _folioViewUtils;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    MemoryManager _memoryManager;
    @Inject
    NavigationController _navController;

    ArticleViewController(Article article, int index, Context context,
            int distanceFromFocusArticle, boolean visibleToUser, float scale,
            Dimension scaleHtmlArticlesToFillDimension) {
        // The null check runs before injection, so a bad call fails before the application graph
        // is touched.
        if (article == null || context == null) {
            throw new IllegalArgumentException("Article and Context must not be null");
        }
        // Injection must come before the view is created, because _viewFactory is one of the
        // injected fields.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _index = index;
        _context = context;
        _scale = scale;
        _scaleHtmlArticlesToFillDimension = scaleHtmlArticlesToFillDimension;
        _distanceFromFocusArticle = distanceFromFocusArticle;
        _visibleToUser = visibleToUser;
        _articleView = _viewFactory.createArticleView(_context);

        // This runs last, so every field it reads is already set.
        initContentViews();
    }

    private void initContentViews() {

        // The manifest state is sampled before subscribing. The second check after
        // addSignalHandlers catches a load that finished in between, which would otherwise send no
        // change event to this controller.
        final boolean articleManifestLoaded = _article.isArticleManifestLoaded();
        if (articleManifestLoaded) {
            displayArticleContent();
        }

        // For a right-binding folio at its beginning, the position is reset. A horizontal layout
        // starts at the last boundary, and any other layout starts at the first.
        if (ScrollPosition.BEGINNING.equals(_article.getScrollPosition())
                && _article.getFolio().isRightBinding()) {
            resetRightBindingPositionToBeginning();
        }

        addSignalHandlers();

        if (!articleManifestLoaded && _article.isArticleManifestLoaded()) {
            displayArticleContent();
        }

        synchronized (this) {
            // The placeholder info view is inflated only when there is no manifest and no content
            // controller yet. The same lock guards the swap in displayArticleContent.
            if (!_article.isArticleManifestLoaded() && _contentController == null) {
                LayoutInflater inflater = (LayoutInflater) _context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                _articleInfoView = (ArticleInfoView) inflater.inflate(
                        R.layout.article_info_layout, null);
                _articleInfoView.setArticle(_article);
                _articleView.addView(_articleInfoView);
            }
        }
    }
    
    private void addSignalHandlers() {
        _article.getChangedSignal().add(_changeHandler);
    }
    
    private void removeSignalHandlers() {
        _article.getChangedSignal().remove(_changeHandler);
    }
    
    private void resetRightBindingPositionToBeginning() {
        // Example: with isRightBinding true and layout HORIZONTAL, the boundary is LAST. With a
        // VERTICAL layout, or when the folio is not right-binding, it is FIRST.
        _navController.setArticlePosition(_article,  
                _article.getFolio().isRightBinding() && (
                        _folioViewUtils.getCurrentArticleLayoutPolicy(_article) == LayoutType.HORIZONTAL) 
                        ? NavigationController.ArticleBoundary.LAST : NavigationController.ArticleBoundary.FIRST);
    }

    void displayArticleContent() {

        // There are three cases. An existing controller is refreshed. Otherwise a controller is
        // built only once tiles exist for the current layout. With no tiles, nothing changes and
        // the info view stays.
        if (_contentController != null) {
            _contentController.updateContent();
        } else if (_folioViewUtils.getCurrentArticleTiles(_article) != null) {
            synchronized (this) {

                // removeAllViews clears the placeholder, so the article view ends up holding only
                // the content controller's view.
                if (_articleInfoView != null) {
                    // Remove the articleInfoView and add the controller view instead
                    _articleView.removeAllViews();
                    _articleInfoView.removeContent();
                    _articleInfoView = null;
                }

                _contentController = _controllerFactory.createArticleContentController(_article,
                        _context, _distanceFromFocusArticle, _visibleToUser, _scale,
                        _scaleHtmlArticlesToFillDimension);

                View view = _contentController.getView();
                _articleView.addView(view);
            }
        }
    }

    public Article getArticle() {
        return _article;
    }

    /**
     * Unsubscribing first keeps later manifest changes from rebuilding content while the
     * controller is disabled. enableController undoes this.
     */
    public void removeContentAndDisableController() {

        removeSignalHandlers();
        if (_contentController != null) {
            _contentController.removeContentAndDisableController();
        }
    }

    public void enableController() {

        // After re-subscribing, displayArticleContent may create the content controller if tiles
        // became available while it was disabled.
        addSignalHandlers();
        displayArticleContent();
        if (_contentController != null) {
            _contentController.enableController();
        }
    }

    /**
     * The values are stored even when there is no content controller, so one created later
     * receives them. The info view gets only the distance.
     */
    void setDistanceFromFocusArticle(int distanceFromFocusArticle, boolean visibleToUser) {

        _distanceFromFocusArticle = distanceFromFocusArticle;
        _visibleToUser = visibleToUser;
        if (_contentController != null) {
            _contentController.setDistanceFromFocusArticle(distanceFromFocusArticle,
                    _visibleToUser);
        } else if (_articleInfoView != null) {
            _articleInfoView.setDistanceFromFocusArticle(distanceFromFocusArticle);
        }
    }

    void setImmediateVisibility(boolean visibleToUser) {

        // Nothing is forwarded when the visibility has not changed.
        if (_visibleToUser != visibleToUser) {
            _visibleToUser = visibleToUser;
            if (_contentController != null) {
                _contentController.setImmediateVisibility(visibleToUser);
            }
        }
    }

    int getIndex() {
        return _index;
    }

    void onLifecycleUpdateStarting() {

        if (_contentController != null) {
            _contentController.onLifecycleUpdateStarting();
        }
    }

    void updateWindowSize(WindowSize windowSize) {

        // With no content controller, one vertical slice is consumed from the passed window size
        // instead of delegating.
        if (_contentController == null) {
            windowSize.consumeVerticalSlice();
        } else {
            _contentController.updateWindowSize(windowSize);
        }
    }

    WindowSize getWindowSize() {
        return _windowSize;
    }

    boolean addMemoryEstimate(WindowLocation wl) {

        // With no content controller there is nothing to estimate, so it reports true without
        // adding anything to wl.
        if (_contentController == null) {
            return true;
        }
        return _contentController.addMemoryEstimate(wl);
    }

    void setContentLifecycle(WindowLocation wl, IContentLifecycle.LifecycleState newState) {
        if (_contentController != null) {
            _contentController.setContentLifecycle(wl, newState);
        }
    }

    public void setArticleScaleToDefault() {
        if (_contentController != null) {
            _contentController.setContentScaleToDefault();
        }
    }

    /**************************************************************************
     * Signal Handlers
     *************************************************************************/

    private final Runnable _updateArticleContentRunnable = new Runnable() {
        // Runs on the UI thread because it adds and removes views. Memory windows are invalidated
        // after a content controller may have been created, so its estimates are included.
        @Override
        public void run() {
            displayArticleContent();
            _memoryManager.onLifecycleWindowsInvalidated();
        }
    };

    /**
     * Subscribed and unsubscribed through addSignalHandlers and removeSignalHandlers, so it is
     * active only while the controller is enabled.
     */
    private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {

        @Override
        public void onDispatch(List<PropertyChange<Article>> changes) {
            for (PropertyChange<Article> change : changes) {
                String prop = change.getPropertyName();
                // Only the isArticleManifestLoaded property triggers work. The break stops after
                // the first match, so one batch of changes posts the update at most once.
                if (prop.equals("isArticleManifestLoaded")) {
                    DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "Article (%s) manifest is loaded",
                            change.getChangedObject());
                    
                    if (ScrollPosition.BEGINNING.equals(_article.getScrollPosition())
                            && _article.getFolio().isRightBinding()) {
                        // This reset runs on the thread that dispatches the signal, before the UI
                        // update is posted.
                        resetRightBindingPositionToBeginning();
                    }
                    
                    _threadUtils.runOnUiThread(_updateArticleContentRunnable);
                    break;
                }
            }
        }
    };

    public View getView() {
        return _articleView;
    }
}
