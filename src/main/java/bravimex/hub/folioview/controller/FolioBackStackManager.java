/*
 * Records a back stack of reading positions for one folio and navigates back through it. Scroll
 * signals from the folio and from horizontal articles, and the manifest-loaded change of any
 * article, all lead to saveCurrentReadingPosition. That method compares the live folio and article
 * positions with the top of the stack and pushes a new entry only when the reader has moved far
 * enough. goBackToLastSavedLocation drops the top entry and scrolls the article and the folio to
 * the entry beneath, passing itself as sender so the handlers skip saving. Two signals report a
 * save that makes going back possible and a completed move back.
 */
package bravimex.hub.folioview.controller;

import bravimex.hub.foliomodel.Dimension;
import bravimex.hub.foliomodel.LayoutType;
import bravimex.hub.model.Article;
import bravimex.hub.model.Folio;
import bravimex.hub.model.PropertyChange;
import bravimex.hub.model.ScrollPosition;
import bravimex.hub.signal.ChangeSignalMessage;
import bravimex.hub.signal.Signal;
import bravimex.hub.signal.SignalFactory;

import java.util.List;
import java.util.Stack;

public class FolioBackStackManager {
    /**
     * Marks "no article position recorded". goBackToLastSavedLocation tests for it by reference,
     * so only this exact instance counts as unset, not a copy with equal values.
     */
    private static final ScrollPosition DEFAULT_ARTICLE_POSITION = new ScrollPosition(-1, -1, -1, -1);

    private Folio _folio = null;
    /**
     * The top entry is where the reader is now; the entries below it are the places to go back to.
     */
    private Stack<ReadingPosition> _readingPositions = new Stack<ReadingPosition>();

    private final SignalFactory.SignalImpl<Void> _newPositionSavedSignal;

    private final SignalFactory.SignalImpl<Void> _navigatedBackSignal;

    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _folioPositionChangedHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
        @Override
        public void onDispatch(ChangeSignalMessage<ScrollPosition> message) {
            // Save the new reading position.
            if (message.getSender() != FolioBackStackManager.this) {
                saveCurrentReadingPosition();
            }
        }
    };

    /**
     * This handler is attached only to articles whose current layout policy is horizontal, either
     * in the constructor or later in parsedArticle once their manifest loads.
     */
    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _horizontalArticlePositionChangedHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
        @Override
        public void onDispatch(ChangeSignalMessage<ScrollPosition> message) {
            if (message.getSender() != FolioBackStackManager.this) {
                saveCurrentReadingPosition();
            }
        }
    };

    private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Article>> changes) {
            for (PropertyChange<Article> change : changes) {
                // The break makes a batch that lists this property more than once call
                // parsedArticle only once.
                if (change.getPropertyName().equals("isArticleManifestLoaded")) {
                    parsedArticle(change.getChangedObject());
                    break;
                }
            }
        }
    };

    FolioViewUtils _folioViewUtils;

    /**
     * Throws IllegalArgumentException on a null folio before any signal is created or any handler
     * is subscribed.
     */
    FolioBackStackManager(Folio folio, SignalFactory signalFactory, FolioViewUtils folioViewUtils) {
        if (folio == null) {
            throw new IllegalArgumentException("Null Folio passed into FolioBackStackManager");
        }

        _folioViewUtils = folioViewUtils;

        _newPositionSavedSignal = signalFactory.<Void>createSignal();
        _navigatedBackSignal = signalFactory.<Void>createSignal();

        _folio = folio;
        _folio.getScrollPositionChangedSignal().add(_folioPositionChangedHandler);

        // Hook up to every article
        for (Article article : _folio.getArticles()) {
            article.getChangedSignal().add(_changeHandler);
            // An article whose manifest is not loaded yet gets its horizontal hook and its initial
            // save later, through _changeHandler and parsedArticle.
            if (article.isArticleManifestLoaded()) {
                if(_folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL) {
                    article.getScrollPositionChangedSignal().add(_horizontalArticlePositionChangedHandler);
                }

                // Saves a first entry when this loaded article is the one the folio is focused on,
                // so the stack starts at the opening position.
                if(_folio.getArticles().indexOf(article) == _folio.getScrollPosition().getFocusIndex()){
                    saveCurrentReadingPosition();
                }
            }
        }
    }

    /**
     * Runs once an article's manifest has loaded. It subscribes the article to its own scroll
     * signal if its layout is horizontal, and saves a position if it is the focused article.
     */
    private void parsedArticle(Article article) {
        if(_folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL) {
            article.getScrollPositionChangedSignal().add(_horizontalArticlePositionChangedHandler);
        }

        if(_folio.getArticles().indexOf(article) == _folio.getScrollPosition().getFocusIndex()){
            saveCurrentReadingPosition();
        }
    }

    /**
     * Stack extends Vector with its bottom at index 0, so removing index 0 drops the oldest entry
     * and caps the stack at 26. The saved signal fires only once at least two entries exist, that
     * is, when going back has become possible.
     */
    private void saveReadingPosition(ReadingPosition readingPosition) {
        _readingPositions.push(readingPosition);
        if (_readingPositions.size() > 26) {
            _readingPositions.remove(0);
        }

        if (canGoToPreviousReadingPosition()) {
            _newPositionSavedSignal.dispatch(null);
        }
    }

    /**
     * Builds a candidate entry from the last saved one and pushes it if the folio focus moved or a
     * horizontal article moved off its last saved first page. With an empty stack the last entry
     * is built from the current folio position and counts as changed. The first call therefore
     * saves, unless the layout policy is null or the right-binding beginning rule below applies.
     */
    private void saveCurrentReadingPosition() {
        boolean needToSave = false;

        boolean folioPositionChanged;
        ReadingPosition lastPosition;
        if (_readingPositions.isEmpty()) {
            lastPosition = new ReadingPosition();
            lastPosition.folioPosition = _folio.getScrollPosition();
            folioPositionChanged = true;
        } else {
            lastPosition = _readingPositions.peek();
            folioPositionChanged = false;
        }

        ScrollPosition lastFolioPosition = lastPosition.folioPosition;
        int lastFolioFocusIndex = lastFolioPosition.getFocusIndex();

        int currentFolioFocusIndex = _folio.getScrollPosition().getFocusIndex();
        ReadingPosition newPosition = new ReadingPosition();
        // Starts from the last folio position, so an unchanged folio is copied forward.
        newPosition.folioPosition = lastFolioPosition;

        Dimension folioDimension =  _folioViewUtils.getCurrentFolioDimensions(_folio);
        // For a right-bound folio still at BEGINNING, a folio move alone never triggers a save.
        if(_folio.isRightBinding() && ScrollPosition.BEGINNING.equals(lastFolioPosition)){
            // Folio position won't change until an article move happens.
            folioPositionChanged = false;
        } else if(currentFolioFocusIndex != lastFolioFocusIndex){
            // The offset is one folio width per focus index. With width 768 and focus 3 the saved
            // offset is 2304, and the focus, first and last indexes all become 3.
            int newFolioOffset = folioDimension.width * currentFolioFocusIndex;
            newPosition.folioPosition = new ScrollPosition(newFolioOffset, currentFolioFocusIndex, currentFolioFocusIndex, currentFolioFocusIndex);
            folioPositionChanged = true;
        }

        // Check if the article scroll position changed for horizontal articles
        Article currentArticle = _folio.getArticles().get(currentFolioFocusIndex);
        LayoutType layoutPolicy = _folioViewUtils.getCurrentArticleLayoutPolicy(currentArticle);
        // A null layout policy leaves needToSave false, so nothing is saved.
        if(layoutPolicy != null){
            if (layoutPolicy == LayoutType.HORIZONTAL) {
                // Compare article position to last reading position
                int previousFirstIndex = lastPosition.articlePosition.getFirstIndex();

                ScrollPosition currentArticleScrollPosition = currentArticle.getScrollPosition();
                int currentFirstIndex = currentArticleScrollPosition.getFirstIndex();
                int currentLastIndex = currentArticleScrollPosition.getLastIndex();
                // A right-bound article still at BEGINNING saves nothing. Otherwise the view is
                // compared with the previous first page p: a view wholly before p records its last
                // index, and a view wholly after p records its first index. A view that spans or
                // sits on p keeps the live position and saves only if the folio moved. Example: p
                // = 5 and a view of pages 2..3 saves page 3 at offset width × 3.
                if(_folio.isRightBinding() && ScrollPosition.BEGINNING.equals(currentArticleScrollPosition)){
                    // After an initial load for a right bound issue you might end up here, which
                    // might throw off your ability to get back to the initial page.
                } else if (currentFirstIndex < previousFirstIndex && currentLastIndex < previousFirstIndex) {
                    // Article offsets are also computed from the folio width.
                    int newArticleOffset = folioDimension.width * currentLastIndex;
                    newPosition.articlePosition = new ScrollPosition(newArticleOffset, currentLastIndex, currentLastIndex, currentLastIndex);
                    needToSave = true;
                } else if(currentFirstIndex > previousFirstIndex && currentLastIndex > previousFirstIndex){
                    int newArticleOffset = folioDimension.width * currentFirstIndex;
                    newPosition.articlePosition = new ScrollPosition(newArticleOffset, currentFirstIndex, currentFirstIndex, currentFirstIndex);
                    needToSave = true;
                } else {
                    newPosition.articlePosition = currentArticleScrollPosition;
                    needToSave = folioPositionChanged;
                }
            } else {
                // A non-horizontal article records only folio moves, and its article position
                // stays the sentinel.
                needToSave = folioPositionChanged;
            }
        }

        if (needToSave) {
            saveReadingPosition(newPosition);
        }
    }

    /**
     * Pops the current position, then peeks rather than pops the destination, so the destination
     * stays on top as the new current position. The article scroll is restored before the folio
     * scroll, and both pass this as sender, which the handlers use to skip saving.
     */
    public void goBackToLastSavedLocation() {
        if (canGoToPreviousReadingPosition()) {
            _readingPositions.pop();

            ReadingPosition destinationReadingPosition = _readingPositions.peek();
            // The article at the saved folio focus index is scrolled only when an article position
            // was recorded.
            if(destinationReadingPosition.articlePosition != DEFAULT_ARTICLE_POSITION) {
                _folio.getArticles().get(destinationReadingPosition.folioPosition.getFocusIndex()).setScrollPosition(destinationReadingPosition.articlePosition, this, true);
            }

            _folio.setScrollPosition(destinationReadingPosition.folioPosition, this, true);
            _navigatedBackSignal.dispatch(null);
        }
    }

    /**
     * At least two entries are needed because the top one is where the reader is now.
     */
    public boolean canGoToPreviousReadingPosition() {
        return (_readingPositions.size() >= 2);
    }

    public Signal<Void> getNewPositionSavedSignal() {
        return _newPositionSavedSignal;
    }

    public SignalFactory.SignalImpl<Void> getNavigatedBackSignal() {
        return _navigatedBackSignal;
    }

    /**
     * Holds a folio position and, for horizontal articles, the page within the focused article.
     * The defaults are BEGINNING and the unset sentinel.
     */
    private class ReadingPosition {
        public ScrollPosition folioPosition = ScrollPosition.BEGINNING;
        public ScrollPosition articlePosition = DEFAULT_ARTICLE_POSITION;
    }
}
