package bravimex.hub.folioview.controller;

import bravimex.hub.InAppBrowserActivity;
import bravimex.hub.LibraryActivity;
import bravimex.hub.MainApplication;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.foliomodel.Dimension;
import bravimex.hub.foliomodel.LayoutType;
import bravimex.hub.model.Article;
import bravimex.hub.model.Folio;
import bravimex.hub.model.ScrollPosition;
import bravimex.hub.signal.Signal;
import bravimex.hub.signal.SignalFactory;
import bravimex.hub.utils.ExternalIntentHandler;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Moves the reader within the current folio: to an article, to a page of an article, back to the
 * last saved reading position, and out to the library. It follows links:
 * navto://&lt;article id&gt;[#&lt;page index&gt; or #&lt;named anchor&gt;] inside the folio,
 * goto://library and goto://back, and any other uri in the in-app browser or in another app.
 * Positions are set with this controller as their sender.
 */
@Singleton
public class NavigationController {

    /**
     * RESET_ARTICLE_POSITION also puts the article back on its first page (its last one for a
     * horizontal article in a right-bound folio).
     */
    public enum SetFolioPositionOptions {
        RESET_ARTICLE_POSITION
    }

    public enum ArticleBoundary {
        FIRST, LAST
    }

    @Inject
    ViewControllerFactory _controllerFactory;
    @Inject
    FolioViewUtils _folioViewUtils;
    @Inject
    ExternalIntentHandler _externalIntentHandler;

    private Folio _folio = null;
    private FolioBackStackManager _backStackManager = null;
    private final SignalFactory.SignalImpl<Void> _newPositionSavedSignal;
    private final SignalFactory.SignalImpl<Void> _navigatedBackSignal;

    /** Relays the back stack manager's signals; the activity's handlers stay on this controller's. */
    private final Signal.Handler<Void> _newPositionSavedRelay = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void value) {
            _newPositionSavedSignal.dispatch(null);
        }
    };

    private final Signal.Handler<Void> _navigatedBackRelay = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void value) {
            _navigatedBackSignal.dispatch(null);
        }
    };

    @Inject
    public NavigationController(SignalFactory signalFactory) {
        _newPositionSavedSignal = signalFactory.createSignal();
        _navigatedBackSignal = signalFactory.createSignal();
    }

    /**
     * Makes the folio the one navigated, with a new back stack.
     */
    public synchronized void setCurrentFolio(Folio folio) {
        if (_backStackManager != null) {
            _backStackManager.getNewPositionSavedSignal().remove(_newPositionSavedRelay);
            _backStackManager.getNavigatedBackSignal().remove(_navigatedBackRelay);
            _backStackManager = null;
        }
        _folio = folio;
        if (folio != null) {
            _backStackManager = _controllerFactory.createBackStackManager(folio);
            _backStackManager.getNewPositionSavedSignal().add(_newPositionSavedRelay);
            _backStackManager.getNavigatedBackSignal().add(_navigatedBackRelay);
        }
    }

    public Signal<Void> getNewPositionSavedSignal() {
        return _newPositionSavedSignal;
    }

    public Signal<Void> getNavigatedBackSignal() {
        return _navigatedBackSignal;
    }

    public synchronized boolean canGoToPreviousReadingPosition() {
        return _backStackManager != null && _backStackManager.canGoToPreviousReadingPosition();
    }

    public synchronized void goToLastSavedPosition() {
        if (_backStackManager != null) {
            _backStackManager.goBackToLastSavedLocation();
        }
    }

    /**
     * Brings the library to the front and ends the current activity.
     */
    public void gotoLibrary() {
        Activity currentActivity = MainApplication.getCurrentActivity();
        if (currentActivity != null) {
            Intent intent = new Intent(currentActivity, LibraryActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            currentActivity.startActivity(intent);
            currentActivity.finish();
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot go to the library because the currentActivity is null");
        }
    }

    public void setFolioPosition(Article article) {
        Folio folio = article.getFolio();
        int index = article.getIndex();
        int offset = _folioViewUtils.getCurrentFolioDimensions(folio).width * index;
        folio.setScrollPosition(new ScrollPosition(offset, index, index, index), this, true);
    }

    public void setFolioPosition(Article article, SetFolioPositionOptions options) {
        if (options == SetFolioPositionOptions.RESET_ARTICLE_POSITION) {
            boolean fromLastPage = article.getFolio().isRightBinding()
                    && _folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL;
            setArticlePosition(article, fromLastPage ? ArticleBoundary.LAST : ArticleBoundary.FIRST);
        }
        setFolioPosition(article);
    }

    public void setArticlePosition(Article article, ArticleBoundary boundary) {
        int pageCount = _folioViewUtils.getCurrentArticleNumberOfPages(article);
        setArticlePage(article, boundary == ArticleBoundary.FIRST ? 0 : Math.max(0, pageCount - 1));
    }

    /**
     * Puts the article on a page, kept within its page count when that is known.
     */
    private void setArticlePage(Article article, int page) {
        int pageCount = _folioViewUtils.getCurrentArticleNumberOfPages(article);
        int index = (pageCount > 0) ? Math.min(page, pageCount - 1) : page;
        Dimension dimension = _folioViewUtils.getCurrentFolioDimensions(article.getFolio());
        int pageSize = (_folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL)
                ? dimension.width : dimension.height;
        article.setScrollPosition(new ScrollPosition(pageSize * index, index, index, index), this, true);
    }

    /**
     * Follows navto://&lt;article id&gt;[#&lt;page index&gt; or #&lt;named anchor&gt;] in the
     * current folio. An unknown article is only logged; a page index is kept within the article.
     */
    public void handleNavToUri(Uri uri) {
        Folio folio = _folio;
        String articleId = uri.getAuthority();
        Article target = null;
        if (folio != null && articleId != null) {
            for (Article article : folio.getArticles()) {
                if (articleId.equals(article.getId())) {
                    target = article;
                    break;
                }
            }
        }
        if (target == null) {
            DpsLog.e(DpsLogCategory.HYPERLINKS, "navto: no article %s in the current folio (%s)", articleId, uri);
            return;
        }

        String fragment = uri.getFragment();
        if (fragment == null || fragment.isEmpty()) {
            setFolioPosition(target, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
        } else if (fragment.matches("\\d{1,9}")) {
            setArticlePage(target, Integer.parseInt(fragment));
            setFolioPosition(target);
        } else {
            // The anchor is taken when the article's HTML view is created or next gets the focus.
            target.setNamedAnchor(fragment);
            setFolioPosition(target);
        }
    }

    /**
     * Follows goto://library (back to the library) and goto://back (the last saved reading
     * position). Anything else is only logged.
     */
    public void handleGoToUri(Uri uri) {
        String destination = uri.getAuthority();
        if ("library".equalsIgnoreCase(destination)) {
            gotoLibrary();
        } else if ("back".equalsIgnoreCase(destination)) {
            goToLastSavedPosition();
        } else {
            DpsLog.e(DpsLogCategory.HYPERLINKS, "goto: unknown destination in %s", uri);
        }
    }

    /**
     * Opens a uri in the in-app browser, or hands it to another app.
     */
    public void handleUri(Uri uri, boolean openInApp) {
        if (openInApp) {
            Activity currentActivity = MainApplication.getCurrentActivity();
            if (currentActivity != null) {
                Intent intent = new Intent(currentActivity, InAppBrowserActivity.class);
                intent.putExtra("url", uri.toString());
                currentActivity.startActivity(intent);
            } else {
                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open %s because the currentActivity is null", uri);
            }
        } else {
            _externalIntentHandler.handleUri(uri);
        }
    }
}
