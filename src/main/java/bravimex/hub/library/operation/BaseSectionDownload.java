package bravimex.hub.library.operation;

import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.library.operation.exceptions.OperationException;
import bravimex.hub.library.operation.exceptions.SectionDownloadException;
import bravimex.hub.model.Article;
import bravimex.hub.model.FolioPart;
import bravimex.hub.model.OtherFolioPart;
import bravimex.hub.model.Section;
import bravimex.hub.model.vo.DownloadPriority;
import bravimex.hub.persistence.Persistable;
import bravimex.hub.persistence.PersistenceManager;
import bravimex.hub.persistence.PostConstruct;
import bravimex.hub.signal.Signal;

import android.util.Base64;

import com.google.common.util.concurrent.MoreExecutors;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Abstract base for downloading the parts of one section, stored as a row so that a restart can
 * resume it. The parts still to fetch wait in a queue, ordered by download priority and then by
 * article index. They are fetched one at a time, each by a PartDownload run on this operation's
 * thread. A part that fails is kept for a later resume, the other parts still run, and the
 * failures are thrown together as one SectionDownloadException. That failure is not terminal, so
 * the folio download pauses with the section still active.
 */
public abstract class BaseSectionDownload<T>
    extends Operation<BaseSectionDownload.Progress>
    implements Persistable, PostConstruct
{
    /**
     * Keys of the persisted part lists. All three are read back into the queue, failed and active
     * parts first.
     */
    private static final String FAILED_PARTS = "failed";
    private static final String ACTIVE_PARTS = "active";
    private static final String QUEUED_PARTS = "queue";

    @Inject static PersistenceManager   _persistenceManager;

    @Inject OperationFactory            _operationFactory;
    @Inject PersistenceUtils            _persistenceUtils;

    /**
     * Only the section id is stored. setOwner swaps in the full section.
     */
    @DatabaseField(columnName = "section", foreign = true)  private Section _section;
    /**
     * Base64 text of the failed, active and queued parts, written by persist and read back once,
     * lazily, by _getPartQueue.
     */
    @DatabaseField(columnName = "serializedPersistenceData") protected String _serializedPersistenceData;

    /**
     * Guarded by _partQueue, as are _activeParts and _failedParts.
     */
    private final LinkedList<FolioPart<?>> _partQueue   = new LinkedList<FolioPart<?>>();
    private final List<FolioPart<?>>       _activeParts = new ArrayList<FolioPart<?>>(1);
    private final List<FolioPart<?>>       _failedParts = new ArrayList<FolioPart<?>>();
    private final AtomicBoolean _haveLoadedQueue = new AtomicBoolean(false);

    private volatile PartDownload _activeDownload = null;
    /**
     * Progress of the parts no longer pending, to which the running part's progress is added.
     */
    private volatile Progress _completedProgress = null;

    private final Object        _persistenceLock = new Object();
    private final AtomicBoolean _unpersisted     = new AtomicBoolean(false);

    public static class Progress extends DownloadProgress
    {
        Progress(long totalBytes, long bytesDownloaded, long bytesExtracted, long bytesValidated)
        {
            super(totalBytes);
            override(this, null, bytesDownloaded, bytesExtracted, bytesValidated);
        }

        @Override
        public Progress clone()
        {
            return new Progress(getTotalBytes(), getBytesDownloaded(), getBytesExtracted(), getBytesValidated());
        }
    }

    protected BaseSectionDownload()
    {
        super(true);
        super._isCancelable = true;
        super._isPausable = true;
        super._isDeterminate = true;
        super._isFailureTerminal = false;
    }

    public Section getSection()
    {
        return _section;
    }

    public void setSection(final Section section)
    {
        setOwner(section);
    }

    @Override
    public void setOwner(final OperationOwner owner)
    {
        if (owner instanceof Section) {
            _section = (Section) owner;
        }
        super.setOwner(owner);
    }

    /**
     * Whether this operation fetches the given part of its section.
     */
    protected abstract boolean shouldDownloadPart(final FolioPart<?> part);

    /**
     * Called on this operation's thread after each part is installed.
     */
    protected void onPartInstalled(final FolioPart<?> part)
    {
    }

    /**
     * The parts not yet installed by this operation: failed, active and queued.
     */
    protected List<FolioPart<?>> getPendingParts()
    {
        final List<FolioPart<?>> pending = new ArrayList<FolioPart<?>>();
        synchronized (_partQueue) {
            pending.addAll(_getPartQueue());
            pending.addAll(_activeParts);
            pending.addAll(_failedParts);
        }
        return pending;
    }

    public abstract Dao<T, String> getInternalDao() throws SQLException;

    /**
     * Built lazily from the section's parts the first time it is read.
     */
    @Override
    public Progress getProgress()
    {
        synchronized (_progressLock) {
            if (super.getProgress() == null) {
                _completedProgress = calculateCompletedProgress();
                setProgress(_completedProgress);
            }
            return super.getProgress();
        }
    }

    @Override
    protected void doWork() throws Throwable
    {
        // A resumed run tries the parts left over from the last run first.
        synchronized (_partQueue) {
            _getPartQueue().addAll(0, _activeParts);
            _partQueue.addAll(0, _failedParts);
            _activeParts.clear();
            _failedParts.clear();
        }
        persist();

        final List<Throwable> failures = new ArrayList<Throwable>();
        FolioPart<?> part;
        while ((part = nextPart()) != null) {
            _completedProgress = calculateCompletedProgress();

            final PartDownload download = _operationFactory.createPartDownload(part);
            download.getProgressSignal().add(_partProgressHandler);
            _activeDownload = download;
            // Pause, cancel and suspend reach the part through _activeDownload while it runs here;
            // one that came just before it was set is passed on now.
            if (isPaused()) {
                download.pause();
            } else if (isCancelled()) {
                download.cancel();
            } else if (isSuspended()) {
                download.suspend();
            }
            download.start(MoreExecutors.directExecutor());
            _activeDownload = null;
            download.getProgressSignal().remove(_partProgressHandler);

            final OperationState partState = download.getState();
            synchronized (_partQueue) {
                _activeParts.remove(part);
                if (partState == OperationState.CANCELLED || partState == OperationState.SUSPENDED) {
                    _partQueue.addFirst(part);
                } else if (partState != OperationState.COMPLETED) {
                    _failedParts.add(part);
                    failures.add(download.getThrowable());
                }
            }
            persist();
            updateProgress(_completedProgress = calculateCompletedProgress());

            if (partState == OperationState.COMPLETED) {
                onPartInstalled(part);
            } else if (partState == OperationState.CANCELLED || partState == OperationState.SUSPENDED) {
                checkForInterruption();
            }
        }

        if (!failures.isEmpty()) {
            throw new SectionDownloadException(
                "Failed to download " + failures.size() + " part(s) of " + _section, failures);
        }

        _section.setInstalledVersion(_key, _section.getCurrentServerVersion());
        _section.setInstalled(_key, true);
        _section.persist();
    }

    /**
     * Waits while paused, then moves the head of the queue to the active list. Returns null when
     * the queue is empty.
     */
    private FolioPart<?> nextPart() throws InterruptedException
    {
        checkForInterruption();
        final FolioPart<?> part;
        synchronized (_partQueue) {
            part = _getPartQueue().poll();
            if (part != null) {
                _activeParts.add(part);
            }
        }
        if (part != null) {
            persist();
        }
        return part;
    }

    /**
     * Moves the article's part to the head of the queue, if it is still queued.
     */
    public void reprioritizeArticle(final Article article)
    {
        boolean moved;
        synchronized (_partQueue) {
            moved = _getPartQueue().remove(article);
            if (moved) {
                _partQueue.addFirst(article);
            }
        }
        if (moved) {
            persist();
        }
    }

    /**
     * The pause is passed on to the running part, which drops its connection and waits.
     */
    @Override
    public boolean pause()
    {
        if (super.pause()) {
            final PartDownload download = _activeDownload;
            if (download != null) {
                download.pause();
            }
            persist();
            return true;
        }
        return false;
    }

    /**
     * Only a paused part is resumed; resuming a finished one would start it again.
     */
    @Override
    public boolean resume()
    {
        final boolean resumed = super.resume();
        final PartDownload download = _activeDownload;
        if (download != null && download.isPaused()) {
            download.resume();
        }
        return resumed;
    }

    @Override
    public boolean cancel()
    {
        if (super.cancel()) {
            final PartDownload download = _activeDownload;
            if (download != null) {
                download.cancel();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean suspend()
    {
        if (super.suspend()) {
            final PartDownload download = _activeDownload;
            if (download != null) {
                download.suspend();
            }
            return true;
        }
        return false;
    }

    /**
     * The row is deleted on a forced completion, on any end other than FAILED, and on a terminal
     * failure. A failed section keeps its row so the folio download can resume it.
     */
    @Override
    protected void triggerCompletion(final boolean force) throws OperationException
    {
        super.triggerCompletion(force);

        if (force || getState() != OperationState.FAILED || isFailureTerminal()) {
            unpersist();
        }
    }

    /**
     * Runs on the executor, as BaseFolioDownload.persist does.
     */
    public void persist()
    {
        if (_unpersisted.get()) {
            return;
        }
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                final Map<String, Collection<FolioPart<?>>> parts = new LinkedHashMap<String, Collection<FolioPart<?>>>();
                synchronized (_partQueue) {
                    _getPartQueue();
                    parts.put(FAILED_PARTS, new ArrayList<FolioPart<?>>(_failedParts));
                    parts.put(ACTIVE_PARTS, new ArrayList<FolioPart<?>>(_activeParts));
                    parts.put(QUEUED_PARTS, new ArrayList<FolioPart<?>>(_partQueue));
                }

                synchronized (_persistenceLock) {
                    if (_unpersisted.get()) {
                        return;
                    }
                    try {
                        _serializedPersistenceData = _persistenceUtils.writeObjectMapForPersistence(parts);
                        getInternalDao().createOrUpdate((T) BaseSectionDownload.this);
                    }
                    catch (final IOException e) {
                        DpsLog.e(DpsLogCategory.DOWNLOAD, e, "There was a problem serializing the parts of [%s]", BaseSectionDownload.this);
                    }
                    catch (final SQLException e) {
                        DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to persist [%s]", BaseSectionDownload.this);
                    }
                }
            }
        });
    }

    public void unpersist()
    {
        if (!_unpersisted.getAndSet(true)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (_persistenceLock) {
                        try {
                            getInternalDao().delete((T) BaseSectionDownload.this);
                        }
                        catch (final SQLException e) {
                            DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to unpersist [%s]", BaseSectionDownload.this);
                        }
                    }
                }
            });
        }
    }

    /**
     * On first access the queue is read back from the persisted parts, or else built from the
     * section's parts that shouldDownloadPart accepts. Callers hold the _partQueue lock.
     */
    private LinkedList<FolioPart<?>> _getPartQueue()
    {
        if (!_haveLoadedQueue.getAndSet(true)) {
            if (_serializedPersistenceData != null && _serializedPersistenceData.length() > 0) {
                readPersistedParts();
            }
            else {
                queueSectionParts();
            }
        }
        return _partQueue;
    }

    private void queueSectionParts()
    {
        final List<FolioPart<?>> parts = new ArrayList<FolioPart<?>>();
        for (final FolioPart<?> part : _section.getPartsMap().values()) {
            if (shouldDownloadPart(part)) {
                parts.add(part);
            }
        }
        Collections.sort(parts, DOWNLOAD_ORDER);
        _partQueue.addAll(parts);
    }

    private void readPersistedParts()
    {
        final Queryable<FolioPart<?>> partQueryable = new Queryable<FolioPart<?>>() {
            @Override
            public FolioPart<?> queryForId(final String id) throws SQLException {
                final FolioPart<?> part = Article.getDao().queryForId(id);
                return (part != null) ? part : OtherFolioPart.getDao().queryForId(id);
            }
        };

        try {
            final ObjectInputStream ois = new ObjectInputStream(
                new ByteArrayInputStream(Base64.decode(_serializedPersistenceData, Base64.DEFAULT)));
            final Map<String, ArrayList<FolioPart<?>>> parts = new LinkedHashMap<String, ArrayList<FolioPart<?>>>();
            _persistenceUtils.readPersistedObjectMap(ois, parts, partQueryable);
            ois.close();

            for (final String key : new String[] { FAILED_PARTS, ACTIVE_PARTS, QUEUED_PARTS }) {
                if (parts.containsKey(key)) {
                    _partQueue.addAll(parts.get(key));
                }
            }
        }
        catch (final IOException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to read persisted data for [%s]", this);
            queueSectionParts();
        }
        catch (final SQLException e) {
            DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read persisted data for [%s]", this);
            queueSectionParts();
        }
    }

    /**
     * Every part of the section counts towards the total; the parts no longer pending count as
     * downloaded, validated and extracted.
     */
    private Progress calculateCompletedProgress()
    {
        final List<FolioPart<?>> pending = getPendingParts();

        long total = 0;
        long completed = 0;
        for (final FolioPart<?> part : _section.getPartsMap().values()) {
            total += part.getDownloadSize();
            if (!pending.contains(part)) {
                completed += part.getDownloadSize();
            }
        }
        return new Progress(total, completed, completed, completed);
    }

    private final Signal.Handler<Operation<PartDownload.Progress>> _partProgressHandler = new Signal.Handler<Operation<PartDownload.Progress>>()
    {
        @Override
        public void onDispatch(final Operation<PartDownload.Progress> operation)
        {
            final Progress completed = _completedProgress;
            final PartDownload.Progress part = operation.getProgress();
            if (completed != null && part != null) {
                updateProgress(new Progress(completed.getTotalBytes(),
                    completed.getBytesDownloaded() + part.getBytesDownloaded(),
                    completed.getBytesExtracted() + part.getBytesExtracted(),
                    completed.getBytesValidated() + part.getBytesValidated()));
            }
        }
    };

    /**
     * High priority first, then medium, then low or unset; within a priority, articles in index
     * order before the other parts.
     */
    private static final Comparator<FolioPart<?>> DOWNLOAD_ORDER = new Comparator<FolioPart<?>>()
    {
        @Override
        public int compare(final FolioPart<?> lhs, final FolioPart<?> rhs)
        {
            int result = rank(lhs.getDownloadPriority()) - rank(rhs.getDownloadPriority());
            if (result == 0) {
                result = index(lhs) - index(rhs);
            }
            return result;
        }

        private int rank(final DownloadPriority priority)
        {
            return (priority == DownloadPriority.HIGH) ? 0 : (priority == DownloadPriority.MEDIUM) ? 1 : 2;
        }

        private int index(final FolioPart<?> part)
        {
            return (part instanceof Article) ? ((Article) part).getIndex() : Integer.MAX_VALUE;
        }
    };

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + getId() + ", " + _section + "]";
    }
}
