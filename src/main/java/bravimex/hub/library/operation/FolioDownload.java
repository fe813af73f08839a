/*
 * Downloads a Folio section by section as a persisted operation, adding article prioritization,
 * viewability updates and analytics on top of BaseFolioDownload. Each section that is not yet
 * installed gets its own operation from the operation factory, which is watched and then started
 * on the shared executor. When a section download signals that its priority content is done, the
 * handler marks the folio viewable and persists it through the executor. prioritizeArticle
 * forwards requests to the running SectionDownload once the pre-download step is complete. Until
 * then it queues them, and preDownloadExtra hands the queue to the first active section. The track
 * methods map lifecycle events and exception codes to tracker calls.
 */
package bravimex.hub.library.operation;

import bravimex.hub.ViewerException;
import bravimex.hub.ViewerExceptionCode;
import bravimex.hub.analytics.AnalyticsFolioDownloadErrorType;
import bravimex.hub.analytics.AnalyticsFolioDownloadPathingState;
import bravimex.hub.analytics.PurchaseType;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.library.operation.exceptions.FolioDownloadException;
import bravimex.hub.library.operation.exceptions.ManifestRetrievalFailedException;
import bravimex.hub.library.operation.exceptions.MetadataRetrievalFailedException;
import bravimex.hub.library.operation.exceptions.SectionDownloadException;
import bravimex.hub.model.Article;
import bravimex.hub.model.Folio;
import bravimex.hub.model.Section;
import bravimex.hub.persistence.ModelObjectCache;
import bravimex.hub.signal.Signal;

import com.google.common.base.MoreObjects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayDeque;

@DatabaseTable
public class FolioDownload extends BaseFolioDownload<FolioDownload>
{
    /**
     * Created by getDao on first use and shared by all downloads.
     */
    private static Dao<FolioDownload, String> _dao = null;
    /**
     * The most recent article sent to a section download; asking for the same object again returns
     * at once.
     */
    private Article _lastPrioritized = null;
    /**
     * Articles requested before they could be forwarded, kept in request order with no duplicates;
     * access is guarded by synchronizing on the deque itself.
     */
    private ArrayDeque<Article> _pendingPrioritizedArticleQueue =
            new ArrayDeque<Article>();
    /**
     * Attached with addOnce in watchOperation, so it runs at most once for each watched section
     * download.
     */
    private Signal.Handler<Void> _priorityDownloadDoneSignalHandler =
            new Signal.Handler<Void>()
            {
                @Override
                public void onDispatch(Void data)
                {
                    // Only the first call on a folio that is not yet viewable changes it, and the
                    // database write is handed to the executor instead of running inside the
                    // handler.
                    if (!_getFolio().isViewable())
                    {
                        _getFolio().setViewable(_key, true);

                        // Captured in a final local so the Runnable persists the folio that was
                        // just marked viewable.
                        final Folio folioToPersist = _getFolio();
                        Runnable persistTask = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    folioToPersist.persist();
                                }
                                catch (SQLException e)
                                {
                                    DpsLog.e(DpsLogCategory.DATABASE, e,
                                            "Error when trying to persist folio [%s] to database",
                                            folioToPersist);
                                }
                            }
                        };

                        _executor.execute(persistTask);
                    }
                }
            };

    public static Dao<FolioDownload, String> getDao() throws SQLException
    {
        if (FolioDownload._dao == null)
        {
            FolioDownload._dao = _persistenceManager.createDao(FolioDownload.class);
        }

        return FolioDownload._dao;
    }

    @Override
    public void postConstruct()
    {
        // A download with an id is placed in the DAO's object cache under that id before the base
        // class runs; one without an id is not cached.
        if (getId() != null)
        {
            try
            {
                ((ModelObjectCache) FolioDownload.getDao().getObjectCache()).silentPut(
                        FolioDownload.class, getId(), this);
            }
            catch (SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE,
                        "The was a problem adding a FolioDownload to the database cache", e);
            }
        }

        super.postConstruct();
    }

    public boolean prioritizeArticle(Article article)
    {
        // Reference equality: the same Article object asked for twice in a row needs no further
        // work.
        if (article == _lastPrioritized)
        {
            return true;
        }
        else if (_getFolio().isViewable())
        {
            // Forwarding needs the pre-download step done, the article's section among the active
            // ones, and an active SectionDownload as that section's current operation.
            if (_preDownloadComplete)
            {
                Section section = article.getSection();

                if (_getActiveSections().contains(section))
                {
                    Operation op = section.getCurrentStateChangingOperation();
                    if (op instanceof SectionDownload
                            && op.isActive())
                    {
                        _lastPrioritized = article;
                        ((SectionDownload) op).reprioritizeArticle(article);
                        return true;
                    }
                }
            }
            synchronized (_pendingPrioritizedArticleQueue)
            {
                // Remove then add moves a repeated article to the tail, so the latest request is
                // reprioritized last; for example, queue [A, B] plus a request for A gives [B, A].
                _pendingPrioritizedArticleQueue.remove(article);
                _pendingPrioritizedArticleQueue.add(article);
            }
            return true;
        }

        return false;
    }

    @Override
    public Dao<FolioDownload, String> getInternalDao() throws SQLException
    {
        return getDao();
    }

    @Override
    protected void preDownloadExtra()
    {
        updateProgressState(FolioDownloadProgress.State.DOWNLOADING);
        // The flag is set before the queue is drained, so later prioritizeArticle calls can go
        // straight to the section download.
        _preDownloadComplete = true;

        // Only the first element of the active-section collection receives the queued articles.
        if (_getActiveSections().size() > 0)
        {
            SectionDownload op = (SectionDownload) ((Section) _getActiveSections()
                                                             .toArray()[0])
                    .getCurrentStateChangingOperation();
            prioritizePendingArticles(op);
        }
    }

    @Override
    protected boolean shouldDownloadSection(Section section)
    {
        // Installed sections are skipped; every other section is downloaded.
        return !section.isInstalled();
    }

    @Override
    protected void downloadSection(Section section)
    {
        Operation op = _operationFactory.createSectionDownload(section);
        // Watching comes before start, so the priority handler is attached before the section
        // download can finish.
        watchOperation(section);

        try
        {
            op.start(_executor);
        }
        catch (Operation.DoubleStartException e)
        {
            // A second start of the same operation is logged and otherwise ignored.
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
        }
    }

    @Override
    protected void watchOperation(Section section)
    {
        super.watchOperation(section);
        Operation op = section.getCurrentStateChangingOperation();
        // Other operation types get only the base-class watching.
        if (op instanceof SectionDownload)
        {
            ((SectionDownload) op).getPriorityDownloadDoneSignal()
                    .addOnce(_priorityDownloadDoneSignalHandler);
        }
    }

    /**
     * No extra work is done when a section finishes; viewability is set by the priority signal
     * handler instead.
     */
    @Override
    protected void onSectionDownloadDone(
            Operation<BaseSectionDownload.Progress> operation)
    {
    }

    private void prioritizePendingArticles(SectionDownload op)
    {
        synchronized (_pendingPrioritizedArticleQueue)
        {
            // Each queued article is reprioritized in order, and the last one becomes
            // _lastPrioritized; with a null operation the queue is still cleared, so those
            // requests are dropped.
            if (!_pendingPrioritizedArticleQueue.isEmpty()
                    && op != null)
            {
                for (Article article : _pendingPrioritizedArticleQueue)
                {
                    op.reprioritizeArticle(article);
                }

                _lastPrioritized = _pendingPrioritizedArticleQueue.getLast();
            }
            _pendingPrioritizedArticleQueue.clear();
        }
    }

    @Override
    protected void trackStartResume()
    {
        Folio folio = _getFolio();

        // No active sections and zero bytes counts as a first start, so the entitlement type is
        // computed and stored on the folio before the start event is sent; anything else is
        // tracked as a resume.
        if (_getActiveSections().isEmpty()
                && _progress.getBytesDownloaded() == 0)
        {
            PurchaseType type = PurchaseType.calculateDownloadEntitlementType(folio);
            folio.setDownloadEntitlementType(_key, type.getViewerPurchaseTypeNotation());

            _trackerService.trackFolioDownloadStarted(folio.getId(),
                    folio.getIssueId(),
                    type,
                    folio.getSubscriberId(),
                    folio.getSubscriberType());
        }
        else
        {
            _trackerService.trackFolioDownloadResume(folio.getId());
        }
    }

    @Override
    protected void trackComplete()
    {
        Folio folio = _getFolio();

        // Reads back the entitlement type stored at start, so the started and completed events
        // report the same purchase type.
        _trackerService.trackFolioDownloadCompleted(folio.getId(),
                folio.getIssueId(),
                PurchaseType.getPurchaseType(folio.getDownloadEntitlementType()),
                folio.getSubscriberId(),
                folio.getSubscriberType());
    }

    @Override
    protected void trackFailure(Throwable throwable)
    {
        AnalyticsFolioDownloadErrorType errorType = null;
        if (throwable instanceof MetadataRetrievalFailedException
            || throwable instanceof ManifestRetrievalFailedException)
        {
            // Both retrieval exceptions are cast to ViewerException to read their code: no network
            // maps to a network error, and server or parse errors map to a fulfillment error.
            ViewerExceptionCode errorCode = ((ViewerException) throwable).getErrorCode();

            if (errorCode == ViewerExceptionCode.NETWORK_UNAVAILABLE)
            {
                errorType = AnalyticsFolioDownloadErrorType.NETWORK_ERROR;
            }
            else if (errorCode == ViewerExceptionCode.INTERNAL_SERVER_ERROR
                    || errorCode == ViewerExceptionCode.PARSE_ERROR)
            {
                errorType = AnalyticsFolioDownloadErrorType.FULFILLMENT_ERROR;
            }
            else
            {
                // If not network or fulfillment, must be an internal viewer error
                errorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
            }
        }
        else
        {
            // Any other failure is tracked as a viewer error
            errorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
        }

        _trackerService.trackFolioDownloadFailed(_getFolio(), errorType);
    }

    @Override
    protected void trackCancel()
    {
        // This is the inverse of the first-start test in trackStartResume.
        if (!_getActiveSections().isEmpty() || getProgress().getBytesDownloaded() > 0)
        {
            // Don't bother tracking if it hasn't even started yet
            _trackerService.trackFolioDownloadCancelled(_getFolio());
        }
    }

    @Override
    protected void trackRecoverableError(Throwable throwable)
    {
        AnalyticsFolioDownloadErrorType errorType = null;

        if (throwable instanceof SectionDownloadException)
        {
            SectionDownloadException sectionErr = (SectionDownloadException) throwable;

            // Section errors map by code, and the two disk-related codes share DISK_ERROR.
            switch (sectionErr.getErrorCode())
            {
                case NETWORK_UNAVAILABLE:
                    errorType = AnalyticsFolioDownloadErrorType.NETWORK_ERROR;
                    break;
                case UNKNOWN_ERROR:
                    errorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
                    break;
                case FULFILLMENT_ERROR:
                    errorType = AnalyticsFolioDownloadErrorType.FULFILLMENT_ERROR;
                    break;
                case SD_FILESYSTEM_ERROR:
                case NO_FREE_DISK_SPACE:
                    errorType = AnalyticsFolioDownloadErrorType.DISK_ERROR;
                    break;
                default:
                    errorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
                    break;
            }
        }
        else if (throwable instanceof FolioDownloadException)
        {
            FolioDownloadException folioErr = (FolioDownloadException) throwable;
            // Only the not-accepted completion code is tracked; any other folio download error
            // returns without a tracker call.
            if (folioErr.getErrorCode() == ViewerExceptionCode.DOWNLOAD_COMPLETE_NOT_ACCEPTED)
            {
                errorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
            }
            else
            {
                return;
            }
        }

        // Falls back to VIEWER_ERROR for throwables of any other type, whose errorType is still
        // null at this point.
        errorType = MoreObjects.firstNonNull(errorType, AnalyticsFolioDownloadErrorType.VIEWER_ERROR);

        _trackerService.trackFolioDownloadRecoverableError(getFolio(), errorType);
    }

    @Override
    protected void trackPaused()
    {
        // Both pause paths send the same event and differ only in the pathing state.
        _trackerService.trackFolioDownloadPause(_getFolio(),
                AnalyticsFolioDownloadPathingState.PAUSED_BY_USER);
    }

    @Override
    protected void trackPausedByAnotherDownload()
    {
        _trackerService.trackFolioDownloadPause(_getFolio(),
                AnalyticsFolioDownloadPathingState.PAUSED_BY_DOWNLOAD);
    }
}
