package bravimex.hub.analytics;

import bravimex.hub.folioview.model.FolioViewModel;
import bravimex.hub.model.Folio;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Tracks the reading of the folio on screen: the pages of the HTML article that reports to it
 * (HtmlAssetView) and the end of the folio's session when the reader removes it.
 */
@Singleton
public class AnalyticsFolioController {
    private final TrackerService _trackerService;
    private final FolioViewModel _folioViewModel;

    private int _htmlViewHeight = 0;
    private int _htmlPageCount = 0;
    private int _htmlStackIndex = -1;
    private final Set<Integer> _viewedHtmlPages = new HashSet<Integer>();

    @Inject
    public AnalyticsFolioController(TrackerService trackerService, FolioViewModel folioViewModel) {
        _trackerService = trackerService;
        _folioViewModel = folioViewModel;
    }

    /**
     * Starts counting the pages of the HTML article now in focus: a page is one view height of its
     * content. The first page is in view at once.
     */
    public synchronized void htmlContentHeightUpdated(int contentHeight, int viewHeight) {
        if (viewHeight <= 0) {
            return;
        }
        Folio folio = _folioViewModel.getCurrentFolio();
        _htmlStackIndex = folio != null ? folio.getScrollPosition().getFocusIndex() : -1;
        _htmlViewHeight = viewHeight;
        _htmlPageCount = Math.max(1, (contentHeight + viewHeight - 1) / viewHeight);
        _viewedHtmlPages.clear();
        markPageViewedForHtmlContent(0);
    }

    /**
     * Tracks the page that fills most of the view at this scroll offset, once per page.
     */
    public synchronized void markPageViewedForHtmlContent(int scrollY) {
        if (_htmlViewHeight <= 0) {
            return;
        }
        int page = Math.min(_htmlPageCount - 1, Math.max(0, (scrollY + _htmlViewHeight / 2) / _htmlViewHeight));
        if (_viewedHtmlPages.add(page)) {
            _trackerService.trackHtmlPageView(_htmlStackIndex, page);
        }
    }

    /**
     * Ends the session of the folio being removed: its overlays still running are stopped.
     */
    public synchronized void notifyOfRemovingFolio() {
        _htmlViewHeight = 0;
        _htmlPageCount = 0;
        _htmlStackIndex = -1;
        _viewedHtmlPages.clear();
        _trackerService.trackFolioClose();
    }
}
