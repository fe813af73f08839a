package bravimex.hub.library.operation;

import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.model.Article;
import bravimex.hub.model.Folio;
import bravimex.hub.model.PropertyChange;
import bravimex.hub.model.ScrollPosition;
import bravimex.hub.signal.ChangeSignalMessage;
import bravimex.hub.signal.Signal;
import bravimex.hub.signal.collection.SignalingList;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.PriorityBlockingQueue;

import javax.inject.Inject;

/**
 * Operation for parsing the manifests of the articles in a folio (<code>ArticleParse</code>).
 * This operation parses the manifests of articles in priority order: the current article of the
 * folio first, followed by its near neighbors, followed by the remaining articles. Right-to-left
 * folios are taken into account. To reprioritize the operation while it is running, change the
 * scroll position of the folio; the queue is then reordered around the new focus index.
 */
public class FolioParse extends Operation<FolioParse.Progress>
{
    private final Folio _folio;

    final private Object _lock = new Object();
    private boolean _needToReprioritize = false;
    PriorityBlockingQueue<Article> _articleQueue = null;
    // Articles waiting to be installed before they can be parsed.
    private Set<Article> _needToBeInstalled = Collections.synchronizedSet(new HashSet<Article>());
    private volatile int _currentArticleIndex;

    @Inject
    OperationFactory _operationFactory;

    /**
     * Creates a folio parse operation for the specified folio.
     * @param folio the folio whose articles are parsed
     * @param currentArticleIndex the article index of the article the user is currently viewing
     */
    public FolioParse(Folio folio, int currentArticleIndex)
    {
        super(false);

        _isPausable = false;
        _isCancelable = true;
        _isDeterminate = true;

        _folio = folio;
        _currentArticleIndex = currentArticleIndex;
        setOwner(_folio);
    }

    public String getFolioId() 
    {
        return _folio.getId();
    }

    /**
     * Progress object for <code>FolioParse</code>.
     */
    public static final class Progress
    {
        private Article _article = null;

        Progress(Article article)
        {
            _article = article;
        }
    }

    /**
     * Executes the <code>FolioParse</code>.
     */
    @Override
    public void doWork() throws Throwable
    {
        // Build a prioritized queue of articles to parse
        boolean rightBinding = _folio.isRightBinding();
        synchronized (_lock)
        {
            _articleQueue = buildPrioritizedArticleList(_folio.getArticles(),
                    _currentArticleIndex, rightBinding);
        }
        // If there are no articles -- why did we even start this parse?
        if (_articleQueue == null)
        {
            DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "Folio parse with no articles is " +
                    "meaningless. Aborting.");
        }
        else
        {
            try
            {
                // Hook up the folio for change detection
                _folio.getScrollPositionChangedSignal().add(_folioChangeHandler);

                DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: Starting parse of %d " +
                        "articles, current article index = %d",
                        _articleQueue.size(), _currentArticleIndex);
                // Initialize a flag for the frequently hit empty queue case
                boolean queueFlagSet = false;
                while (!_articleQueue.isEmpty() || !_needToBeInstalled.isEmpty())
                {
                    // Support early interruption of this process
                    checkForInterruption(true);

                    // Check for having to reprioritize ONLY if we #1 don't have to wait on the
                    // queue, and #2 have more than one article on the queue (reprioritizing a
                    // single article is pointless).
                    synchronized (_lock)
                    {
                        if (_needToReprioritize)
                        {
                            _needToReprioritize = false;
                            if (queueFlagSet || _articleQueue.size() <= 1)
                            {
                                continue;
                            }
                            DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: " +
                                    "Reprioritizing parse of %d articles, current article " +
                                    "index = %d", _articleQueue.size(), _currentArticleIndex);
                            _articleQueue = reprioritizeArticleList(_articleQueue,
                                    _currentArticleIndex, rightBinding);
                        }
                    }

                    // Get the next installed article, or wait for an installed article.
                    Article article = _articleQueue.poll();
                    if (article == null)
                    {
                        synchronized (_lock)
                        {
                            while ((_articleQueue.size() == 0)
                                    && getState().equals(OperationState.ACTIVE))
                            {
                                _lock.wait();
                            }
                            // This saves us from having to reprioritize the queue while it's empty
                            queueFlagSet = true;
                        }
                        continue;
                    }

                    queueFlagSet = false;

                    // If we need to, parse the article.
                    if (!article.isArticleManifestLoaded())
                    {
                        if (article.isInstalled() && article.isNewStateChangingOperationAllowed())
                        {
                            parseArticle(article);
                        }
                        else
                        {
                            addSignalHandler(article);
                            // NOTE: Have to recheck installed or we have a race condition!!
                            if (article.isInstalled() && article.isNewStateChangingOperationAllowed())
                            {
                                removeSignalHandler(article);
                                parseArticle(article);
                            }
                        }
                    }
                }
            }
            catch (Throwable e)
            {
                if (e instanceof CancellationException)
                {
                    DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "FolioParse operation cancelled.");
                }
                else if (e instanceof SuspensionException)
                {
                    DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "FolioParse operation suspended.");
                }
                throw e;
            }
            finally
            {
                // Remove folio observations
                _folio.getScrollPositionChangedSignal().remove(_folioChangeHandler);
                // Make sure we remove all our handlers if we're exiting
                synchronized (_lock)
                {
                    for (Article a : _needToBeInstalled)
                    {
                        a.getChangedSignal().remove(_changeHandler);
                    }
                    _needToBeInstalled.clear();
                }
            }
            DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: All done.");
        }
    }

    /**
     * Cancels this operation. Also wakes up a parse waiting on the lock so that it doesn't deadlock.
     */
    @Override
    public boolean cancel()
    {
        boolean result = false;
        if (super.cancel())
        {
            synchronized (_lock)
            {
                _lock.notify();
                result = true;
            }
        }
        return result;
    }

    /**
     * Suspends this operation. Also wakes up a parse waiting on the lock so that it doesn't deadlock.
     */
    @Override
    public boolean suspend()
    {
        boolean result = false;
        if (super.suspend())
        {
            synchronized (_lock)
            {
                _lock.notify();
                result = true;
            }
        }
        return result;
    }

    /**
     * Subroutine for parsing an article, to guarantee consistent behavior.
     *
     * @param article the article to be parsed
     */
    private void parseArticle(Article article) throws Throwable
    {
        DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: About to parse %d (%s)",
            article.getIndex(), article.getId());

        ArticleParse articleParseOperation = _operationFactory.createArticleParse(article, _folio.isRightBinding());
        articleParseOperation.run();
        Throwable articleParseException = articleParseOperation.getThrowable();
        if (articleParseException != null)
        {
            throw articleParseException;
        }
        else
        {
            if (_folio.getSupportedOrientations() != article.getOrientations())
            {
                throw new IllegalStateException("Folio contains articles that do not support " +
                        "all of the folio's orientations!");
            }
            // Progress should be updated on a regular basis
            updateProgress(new Progress(article));
        }
    }

    /**
     * Subroutine for adding the signal handler associated with this operation.
     * @param article the article to be parsed
     */
    private void addSignalHandler(Article article)
    {
        _needToBeInstalled.add(article);
        article.getChangedSignal().add(_changeHandler);
    }

    /**
     * Subroutine for removing the signal handler associated with this operation.
     * @param article the article to be parsed
     */
    private void removeSignalHandler(Article article)
    {
        _needToBeInstalled.remove(article);
        article.getChangedSignal().remove(_changeHandler);
    }

    /**
     * Comparator for an ordering that starts with the initial article, continues with the
     * articles near it and then goes to the rest of the folio, taking right-to-left folios
     * into account.
     */
    private static final class WindowThenRemainderOrder implements Comparator<Article>
    {
        final int _initialArticleIndex;
        final boolean _isRightToLeft;

        WindowThenRemainderOrder(int initialArticleIndex, boolean isRightToLeft)
        {
            _initialArticleIndex = initialArticleIndex;
            _isRightToLeft = isRightToLeft;
        }

        @Override
        public int compare(Article article1, Article article2)
        {
            // The initial article always comes first.
            int index1 = article1.getIndex();
            if (index1 == _initialArticleIndex)
            {
                return -1;
            }
            int index2 = article2.getIndex();
            if (index2 == _initialArticleIndex)
            {
                return 1;
            }

            // Compute various indices with respect to the initial index
            int firstDistance = Math.abs(index1 - _initialArticleIndex);
            int secondDistance = Math.abs(index2 - _initialArticleIndex);
            boolean isFirstAfter = index1 > _initialArticleIndex;
            boolean isSecondAfter = index2 > _initialArticleIndex;

            // If the initial article is not the first one
            if (_initialArticleIndex > 0)
            {
                // If we're both near
                boolean firstIsNear = firstDistance <= 3;
                boolean secondIsNear = secondDistance <= 3;
                if (firstIsNear)
                {
                    if (secondIsNear)
                    {
                        // If we're in the same region (before or after) as the initial article...
                        if (isFirstAfter == isSecondAfter)
                        {
                            // Differentiate based on distance: the one closer to the initial
                            // article comes first.
                            return (firstDistance < secondDistance) ? -1 : 1;
                        }
                        // Near articles on opposite sides: the following side comes first,
                        // which is the preceding one in right-to-left folios.
                        if (_isRightToLeft)
                        {
                            return isFirstAfter ? 1 : -1;
                        }
                        return isFirstAfter ? -1 : 1;
                    }
                    else
                    {
                        // First must be first in near-win
                        return -1;
                    }
                }
                else if (secondIsNear)
                {
                    // Second must be first in near-win
                    return 1;
                }
            }

            // Near-win bias is ruled out by now: articles after the initial article come
            // before the ones preceding it.
            if (!isFirstAfter && isSecondAfter)
            {
                return 1;
            }
            else if (isFirstAfter && !isSecondAfter)
            {
                return -1;
            }

            // Now we know that both are before the initial article or both are after.
            if (_isRightToLeft)
            {
                // Furthest from the initial article comes first.
                return (firstDistance < secondDistance) ? 1 : -1;
            }
            else
            {
                // Closer to the initial article comes first.
                return (firstDistance < secondDistance) ? -1 : 1;
            }
        }
    }

    // Static subroutine for manufacturing a parse list in an order that guarantees the initial
    // article is parsed first.
    static PriorityBlockingQueue<Article> buildPrioritizedArticleList(SignalingList<Article> articles,
            int currentArticleIndex, boolean isRightBinding)
    {
        // If we have no articles no need to do anything
        int articleCount = articles.size();
        if (articleCount < 1)
        {
            return null;
        }
        int initialArticleIndex = Math.max(0, Math.min(currentArticleIndex, articleCount - 1));

        Comparator<Article> articleComparator =
                new WindowThenRemainderOrder(initialArticleIndex, isRightBinding);
        PriorityBlockingQueue<Article> articleQueue = new PriorityBlockingQueue<>(
                articleCount, articleComparator);

        // Add the articles to the prioritized parse order queue
        for (int index = 0; index < articleCount; index++)
        {
            articleQueue.add(articles.get(index));
        }
        return articleQueue;
    }

    static PriorityBlockingQueue<Article> reprioritizeArticleList(PriorityBlockingQueue<Article> queue,
            int currentArticleIndex, boolean isRightBinding)
    {
        int articleCount = queue.size();
        Comparator<Article> articleComparator =
                new WindowThenRemainderOrder(currentArticleIndex, isRightBinding);
        PriorityBlockingQueue<Article> newQueue = new PriorityBlockingQueue<>(
                articleCount, articleComparator);
        queue.drainTo(newQueue);
        return newQueue;
    }

    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _folioChangeHandler
            = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>()
    {
        @Override
        public void onDispatch(ChangeSignalMessage<ScrollPosition> message)
        {
            int newIndex = message.getNewValue().getFocusIndex();
            synchronized (_lock)
            {
                // Reprioritize ONLY if the focused article is different than the current one
                if (_currentArticleIndex != newIndex)
                {
                    _currentArticleIndex = newIndex;
                    _needToReprioritize = true;
                }
            }
        }
    };

    // Common handler for a list of changes, which is what we get when indexing occurs.
    private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler
        = new Signal.Handler<List<PropertyChange<Article>>>()
    {
        @Override
        public void onDispatch(List<PropertyChange<Article>> changes)
        {
            for (PropertyChange<Article> change : changes)
            {
                // If the article has been installed...
                if (change.getPropertyName().equals("isInstalled"))
                {
                    Article article = change.getChangedObject();
                    if (article.isInstalled())
                    {
                        final Operation currentOperation =
                                article.getCurrentStateChangingOperation();
                        if (currentOperation != null)
                        {
                            // Wait until the running download is done
                            PartDownload pd = (PartDownload) currentOperation;
                            pd.getRemovedSignal().addOnce(_partDownloadDoneHandler);
                        }
                        else
                        {
                            // Queue the article for parsing
                            synchronized (_lock)
                            {
                                _articleQueue.add(article);
                                removeSignalHandler(article);
                                _lock.notify();
                            }
                        }
                    }
                }
            }
        }
    };

    private Signal.Handler<Operation<PartDownload.Progress>> _partDownloadDoneHandler
            = new Signal.Handler<Operation<PartDownload.Progress>>()
    {
        @Override
        public void onDispatch(final Operation<PartDownload.Progress> operation)
        {
            Article article = (Article)operation.getOwner();
            // If the article is installed, queue it for parsing
            if (article.isInstalled())
            {
                synchronized (_lock)
                {
                    _articleQueue.add(article);
                    removeSignalHandler(article);
                    _lock.notify();
                }
            }
        }
    };
}
