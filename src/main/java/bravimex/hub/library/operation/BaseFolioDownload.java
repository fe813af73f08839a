/*
 * Downloads one folio as a pausable, cancelable operation whose pending and in-progress sections
 * survive a restart. doWork validates the folio and runs preDownload until it completes:
 * allowance, entitlement, manifest and metadata are fetched in parallel, and storage is checked
 * afterwards. doWork then loops, with processQueue keeping one section active by starting or
 * resuming its operation, while the worker waits on _workLock until the section's done handler,
 * cancel or resume wakes it. Progress reports from section operations are folded into one
 * FolioDownloadProgress as byte deltas. The queue and the active set are serialized into a column,
 * saved through the subclass's DAO on the executor, and reloaded on first access.
 */
package bravimex.hub.library.operation;

import bravimex.hub.R;
import bravimex.hub.LibraryActivity;
import bravimex.hub.MainApplication;
import bravimex.hub.ViewerException;
import bravimex.hub.ViewerExceptionCode;
import bravimex.hub.analytics.TrackerService;
import bravimex.hub.configuration.SettingsService;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.distribution.DistributionService;
import bravimex.hub.distribution.EntitlementVerificationResponse;
import bravimex.hub.foliomodel.parser.FolioXmlReader;
import bravimex.hub.image.BitmapFactory;
import bravimex.hub.library.operation.exceptions.FolioDownloadException;
import bravimex.hub.library.operation.exceptions.ManifestRetrievalFailedException;
import bravimex.hub.library.operation.exceptions.MetadataRetrievalFailedException;
import bravimex.hub.library.operation.exceptions.NetworkUnavailableException;
import bravimex.hub.library.operation.exceptions.OperationException;
import bravimex.hub.library.operation.exceptions.SectionDownloadException;
import bravimex.hub.library.preview.FolioPreviewProvider;
import bravimex.hub.logging.LoggingService;
import bravimex.hub.model.Folio;
import bravimex.hub.model.Section;
import bravimex.hub.model.vo.FolioDescriptor;
import bravimex.hub.persistence.Persistable;
import bravimex.hub.persistence.PersistenceManager;
import bravimex.hub.persistence.PostConstruct;
import bravimex.hub.signal.Signal;
import bravimex.hub.utils.AlertUtils;
import bravimex.hub.utils.FileUtils;
import bravimex.hub.utils.NetworkUtils;
import bravimex.hub.utils.NotificationHelper;
import bravimex.hub.utils.PreferencesService;
import bravimex.hub.utils.StorageLocation;
import bravimex.hub.utils.StorageUtils;
import bravimex.hub.utils.concurrent.BackgroundExecutor;
import bravimex.hub.utils.factories.StreamFactory;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StatFs;
import android.util.Base64;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public abstract class BaseFolioDownload<T>
    extends Operation<FolioDownloadProgress>
    implements Persistable, PostConstruct
{
    /**
     * Static, so it is set once for the class through static injection and not by injectMembers.
     */
    @Inject static PersistenceManager   _persistenceManager;

    @Inject AlertUtils                  _alertUtils;
    @Inject BitmapFactory               _bitmapFactory;
    @Inject DistributionService         _distributionService;
    @Inject DownloadManager             _downloadManager;
    @Inject BackgroundExecutor          _executor;
    @Inject FileUtils                   _fileUtils;
    @Inject FolioPreviewProvider        _folioPreviewProvider;
    @Inject FolioXmlReader              _folioXmlReader;
    @Inject LoggingService              _loggingService;
    @Inject NetworkUtils                _networkUtils;
    @Inject NotificationHelper          _notificationHelper;
    @Inject OperationFactory            _operationFactory;
    @Inject PersistenceUtils            _persistenceUtils;
    @Inject SettingsService             _settingsService;
    @Inject StorageUtils                _storageUtils;
    @Inject StreamFactory               _streamFactory;
    @Inject TrackerService              _trackerService;
    @Inject PreferencesService          _preferencesService;

    /**
     * Foreign column. After a database load only the id may be filled in, which is why _getFolio
     * re-reads the folio on first use.
     */
    @DatabaseField(columnName = "folioId", foreign = true)  private Folio _folio;
    /**
     * Base64 text of the section queue followed by the active set. persist writes it and
     * loadSerializedPersistenceData reads it back once.
     */
    @DatabaseField(columnName = "serializedPersistenceData") protected String _serializedPersistenceData;

    /**
     * Set once the persisted collections are restored; loadSerializedPersistenceData also uses it
     * as its lock.
     */
    private AtomicBoolean   _haveLoadedQueues       = new AtomicBoolean(false);
    /**
     * Sections still to download, in Section's natural order; poll takes the head first.
     */
    private final PriorityBlockingQueue<Section>    _sectionQueue       = new PriorityBlockingQueue<Section>();
    /**
     * Capacity one, so at most one section downloads at a time. add on a full ArrayBlockingQueue
     * throws, which is why processQueue adds only while the set is empty.
     */
    private final Collection<Section>               _activeSections     = new ArrayBlockingQueue<Section>(1);

    /**
     * False after a database load, so that _getFolio re-queries the folio once. setFolio sets it
     * to true.
     */
    private AtomicBoolean           _haveLoadedFolio            = new AtomicBoolean(false);
    /**
     * Last progress snapshot for each section operation, which _progressHandler uses to turn
     * cumulative counts into deltas.
     */
    private final Map<Operation<BaseSectionDownload.Progress>,BaseSectionDownload.Progress> _operationProgress  = new ConcurrentHashMap<Operation<BaseSectionDownload.Progress>,BaseSectionDownload.Progress>();

    /**
     * Error raised by a section or by the network handler, which checkForFailure rethrows on the
     * worker thread. As a serialized column it is saved with the record.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)    private Throwable           _executionException = null;

    /**
     * Monitor the worker waits on between loop passes. The done handler, cancel and doMoreWork
     * notify it.
     */
    private final Object            _workLock           = new Object();
    private final Object            _persistenceLock    = new Object();
    /**
     * Set by unpersist. From then on persist does nothing, so a deleted record is not written
     * again.
     */
    private final AtomicBoolean     _unpersisted        = new AtomicBoolean(false);

    /**
     * resume clears it, so the entitlement and storage checks run again before sections continue.
     */
    protected boolean               _preDownloadComplete = false;

    private WifiManager.WifiLock    _wifiLock           = null;
    /**
     * Entitlement from preDownload. postDownload reads its completion nonce, so it must be set
     * before the loop ends.
     */
    protected EntitlementVerificationResponse _er;

    public BaseFolioDownload()
    {
        // The three flags let the base Operation accept cancel and pause requests and report
        // determinate progress.
        super(true);
        super._isCancelable = true;
        super._isPausable = true;
        super._isDeterminate = true;
    }

    @Override
    public void postConstruct()
    {
        super.postConstruct();
        // A download that is already CANCELLED here is finished off on the executor. The folio is
        // reset with this operation's key, and completion is forced, which also unpersists the
        // record.
        if (getState().equals(OperationState.CANCELLED)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    BaseFolioDownload.this._getFolio().reset(
                        BaseFolioDownload.this._key);

                    try {
                        BaseFolioDownload.this.triggerCompletion(true);
                    }
                    catch (final OperationException e) {
                        DpsLog.e(DpsLogCategory.OPERATIONS, e);
                    }
                }
            });
        }
    }

    /**
     * Marks the folio as loaded so _getFolio won't query it again, and makes the folio the
     * operation's owner.
     */
    public void setFolio(final Folio folio) {
        _folio = folio;
        _haveLoadedFolio.set(true);
        setOwner(folio);
    }

    @Override
    public FolioDownloadProgress getProgress()
    {
        // Progress is rebuilt from section state the first time it is read. Holding _progressLock
        // keeps two readers from both rebuilding it.
        synchronized (_progressLock) {
            if (super.getProgress() == null) {
                resetProgress();
            }
            return (FolioDownloadProgress)super.getProgress();
        }
    }

    /**
     * Runs on the worker thread. The steps are ordered on purpose: the network handler and the
     * wifi lock are set up first so the finally block has something to undo, the record is saved
     * before any interruption check, and the installed version and volume are stamped on the folio
     * before any section is fetched. Every throwable is offered to the user as an alert and then
     * rethrown, so the base Operation still sees the failure.
     */
    @Override
    public void doWork() throws Throwable
    {
        try {
            _downloadManager.monitor(this);

            // Cleared at the start so that a failure left over from an earlier run doesn't count
            // as terminal in this one.
            synchronized (_isFailureTerminalLock) {
                _isFailureTerminal = false;
            }

            acquireWifiLock();

            _networkUtils.monitorNetworkState();
            // The handler pauses the download when the network turns metered and metered data is
            // not allowed. The finally block removes it.
            _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);

            if (!_networkUtils.isOnline()) {
                throw new NetworkUnavailableException();
            }

            // The folio is null only if setFolio was never called and no folio came from the
            // database.
            if (_getFolio() == null) {
                throw new IllegalStateException("setFolio was never called for FolioDownload");
            }

            // Folios built for a newer viewer are rejected before anything is saved or changed.
            if (!_getFolio().isCompatible()) {
                throw new FolioDownloadException(ViewerExceptionCode.APP_VERSION_NOT_SUPPORTED,
                   "Attempting to downlaod a " + _getFolio() + " that is newer (V"
                 + _getFolio().getTargetViewerVersion() + ") than this viewer (V"
                 + MainApplication.VIEWER_VERSION + ") supports.");
            }

            // Saved first so that a download stopped at the next check can be restored.
            persist();

            checkForInterruption(false);

            _getFolio().setInstalledVersion(_key, _getFolio().getCurrentServerVersion());

            if (_getFolio().getVolumeId() == null) {
                // A folio without a volume is tied to the storage location selected now, so later
                // runs write to the same volume.
                _getFolio().setVolumeId(_key, _storageUtils.getSelectedLocationVolumeId());
                DpsLog.d(DpsLogCategory.DOWNLOAD, "Setting volume id '%s' on folio", _getFolio().getVolumeId());
            } else {
                DpsLog.d(DpsLogCategory.DOWNLOAD, "Using existing volume id '%s'", _getFolio().getVolumeId());
            }

            final long startTime = System.currentTimeMillis();

            /* Populate the section queue */
            if (_getSectionQueue().isEmpty() && _getActiveSections().isEmpty()) {
                // Only a fresh download queues every section. A restored one keeps its persisted
                // state; for example, a 5-section folio paused with 2 sections done resumes with 2
                // queued and 1 active rather than all 5.
                _getSectionQueue().addAll(_getFolio().getSections().values());
            }

            // The loop ends only when pre-download is done and both the queue and the active slot
            // are empty. A section failure leaves it through checkForFailure.
            while (!_preDownloadComplete || _getSectionQueue().size() > 0 || _getActiveSections().size() > 0) {
                /* Now, run pre-download checks and action */
                preDownloadIfNecessary();

                if (_preDownloadComplete) {
                    try {
                        // Swallowed so that the pass continues to the interruption and failure
                        // checks below.
                        processQueue();
                    } catch (final PausedException e) {}
                }

                /* Wait for additional downloads to be queued or pre-download to finish */
                if (!_preDownloadComplete || !_getActiveSections().isEmpty()) {
                    // Sleeps until a section finishes, or until cancel or a failure wakes the thread. The
                    // check runs under the lock, so no wake-up is lost; a paused worker waits for
                    // resume in checkForInterruption instead.
                    synchronized (_workLock) {
                        if (_preDownloadComplete && !_getActiveSections().isEmpty()
                            && _executionException == null
                            && getState() == OperationState.ACTIVE) {
                            _workLock.wait();
                        }
                    }
                }

                checkForInterruption();
                checkForFailure();
            }

            // Reached only after every section is done. It reports completion and marks the folio
            // installed.
            postDownload();

            DpsLog.v(DpsLogCategory.DOWNLOAD, "%s Total Time: %sms", _getFolio().getId(), (System.currentTimeMillis() - startTime));
        }
        catch (final Throwable e) {
            // Rethrown after the alert so that the failure still reaches the base Operation.
            handleDownloadException(e);
            throw e;
        }
        finally {
            // Runs on success, failure and pause alike, so the wifi lock and the network handler
            // never outlive the worker.
            releaseWifiLock();

            _networkUtils.getNetworkChangedSignal().remove(_networkChangedHandler);
            _networkUtils.stopMonitoringNetworkState();
        }
    }

    private void preDownloadIfNecessary() throws FolioDownloadException, MetadataRetrievalFailedException, SectionDownloadException, InterruptedException, IOException {
        if (!_preDownloadComplete) {
            try {
                preDownload();
            } catch (final PausedException e) {}
        }
    }

    /**
     * An alert appears only for a ViewerException with a user-facing message, and only while a
     * LibraryActivity that allows native alerts is in front. The second activity check on the UI
     * thread skips the alert if the user has left the library in the meantime. Every error here is
     * swallowed so that alerting can't replace the exception doWork rethrows.
     */
    private void handleDownloadException(final Throwable t) {
        if (t instanceof ViewerException) {
            final ViewerException ve = (ViewerException) t;
            if (ve.getUserFacingErrorMessage() != null) {
                try {
                    final Activity act = MainApplication.getCurrentActivity();
                    if (act instanceof LibraryActivity && !((LibraryActivity)act).shouldDisableNativeAlert()) {
                        act.runOnUiThread (new Runnable() {
                            @Override
                            public void run() {
                                final String message = ve.getUserFacingErrorMessage();
                                try {
                                    AlertDialog.Builder alertDialog = _alertUtils.createAlertBuilder();
                                    if (alertDialog != null) {
                                        alertDialog.setMessage(message);
                                        alertDialog.setNegativeButton(R.string.ok, null);
                                        AlertDialog alert = alertDialog.create();
                                        if(MainApplication.getCurrentActivity() instanceof LibraryActivity){
                                            alert.show();
                                        }
                                    }
                                }
                                catch (Throwable tt) {
                                    // No-op
                                }
                            }
                        });
                    }
                }
                catch (Throwable tt) {
                    // No-Op
                }
            }
        }
        // Otherwise, don't surface anything to the end user
    }

    /**
     * Once the base cancel succeeds, the active section's operation is cancelled and the worker is
     * woken so it leaves its wait and sees the new state. If the base refuses, nothing else
     * happens and false is returned.
     */
    @Override
    public boolean cancel()
    {
        if (super.cancel()) {
            for (final Section s : _getActiveSections()) {
                final Operation<?> op = s.getCurrentStateChangingOperation();
                if (op != null) {
                    op.cancel();
                }
            }

            synchronized (_workLock) {
                _workLock.notifyAll();
            }

            return true;
        }

        return false;
    }

    /**
     * Once the base suspend succeeds, the active section's operation is suspended as well.
     */
    @Override
    public boolean suspend()
    {
        if (super.suspend()) {
            for (final Section s : _getActiveSections()) {
                final Operation<?> op = s.getCurrentStateChangingOperation();
                if (op != null) {
                    op.suspend();
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Tracking runs before the state change and only for plain pauses. When _executionException is
     * set, the pause comes from checkForFailure or the network handler, and those cases are
     * tracked as errors instead. On success the section's operation is paused and the queue is
     * saved, so a restart resumes from the same point.
     */
    @Override
    public boolean pause()
    {
        if (_executionException == null) {
            trackPaused();
        }

        if (super.pause()) {
            DpsLog.d(DpsLogCategory.DOWNLOAD, "[PAUSE] Foliodownload w/ ID %s, %d active sections", getId(), _getActiveSections().size());

            for (final Section s : _getActiveSections()) {
                final Operation<?> op = s.getCurrentStateChangingOperation();
                if (op != null) {
                    op.pause();
                }
            }

            persistIfStarted();

            return true;
        }

        return false;
    }

    /**
     * The pre-download flag and the stored error are cleared before the state change, so the
     * resumed worker repeats the entitlement and storage checks and checkForFailure doesn't
     * rethrow the old error. On success progress shows QUOTA_PENDING until preDownload moves it
     * on, and doMoreWork wakes a waiting worker.
     */
    @Override
    public boolean resume()
    {
        _preDownloadComplete = false;
        _executionException = null;

        if (super.resume()) {
            DpsLog.d(DpsLogCategory.DOWNLOAD, "[RESUME] Foliodownload w/ ID %s, %d active sections", getId(), _getActiveSections().size());

            updateProgress(getProgress().cloneForUpdate(null, null, null, null, null, FolioDownloadProgress.State.QUOTA_PENDING));

            persistIfStarted();
            doMoreWork();

            return true;
        }

        return false;
    }

    /**
     * Accepts only sections of this folio that the subclass wants downloaded. The requested total
     * grows by the section's size, for example 20 MB plus a 5 MB section gives 25 MB, and the
     * queue is saved. A section from another folio or one the subclass filters out returns false.
     */
    public boolean addSection(final Section section) {
        if (_getFolio().getSections().values().contains(section)) {
            if (shouldDownloadSection(section)) {
                // processQueue holds this same monitor while polling.
                synchronized(_getSectionQueue()) {
                    boolean ret = _getSectionQueue().add(section);
                    updateRequestedBytesProgress(getProgress().getTotalRequestedBytes() + section.getDownloadSize());
                    persistIfStarted();
                    return ret;
                }
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }

    /**
     * Queues the save on the executor and returns at once; failures are logged, not thrown. Both
     * collections are copied into a two-element list, queue first and active set second, which is
     * the order loadSerializedPersistenceData reads them back. createOrUpdate runs under
     * _persistenceLock so that it can't interleave with a delete.
     */
    public void persist() throws SQLException {
        if (!_unpersisted.get()) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting FolioDownload w/id: %s and folio: %s", getId(), _folio);

                    final ArrayList<Collection<Section>> collectionsToSerialize = new ArrayList<Collection<Section>>(2);
                    // Copies are taken so that serialization doesn't walk collections the worker
                    // is changing.
                    collectionsToSerialize.add(0, new ArrayList<Section>(_getSectionQueue()));
                    collectionsToSerialize.add(1, new ArrayList<Section>(_getActiveSections()));

                    try {
                        // If serialization fails, the earlier text stays in the field and is
                        // written with the record.
                        _serializedPersistenceData = _persistenceUtils.writeObjectCollectionsForPersistence(collectionsToSerialize);
                    } catch (final IOException ioe) {
                        DpsLog.e(DpsLogCategory.DOWNLOAD,
                                 ioe,
                                 "There was a problem serializing the Section collections for foliodownload [%s]",
                                 BaseFolioDownload.this);
                    }

                    synchronized (_persistenceLock) {
                        try {
                            getInternalDao().createOrUpdate((T) BaseFolioDownload.this);
                        }
                        catch (final SQLException sqle) {
                            DpsLog.e(DpsLogCategory.DOWNLOAD, sqle, "Failed to persist FolioDownload");
                        }
                    }
                };
            });
        }
    }

    /**
     * Because of getAndSet, the delete is queued at most once per instance and every later persist
     * is blocked. It runs under the same lock as saves.
     */
    public void unpersist() throws SQLException {
        if (!_unpersisted.getAndSet(true)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (_persistenceLock) {
                        try {
                            getInternalDao().delete((T) BaseFolioDownload.this);
                        } catch (final SQLException e) {
                            DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to unpersist FolioDownload");
                        }
                    }
                };
            });
        }
    }

    public Folio getFolio() {
        return _getFolio();
    }

    /**
     * The first call after a database load re-reads the full folio by the id in the foreign field
     * and passes it through setFolio; later calls return the cached folio. On SQLException the
     * flag is already set, so the partial folio is kept and no retry follows.
     */
    protected Folio _getFolio() {
        synchronized (_haveLoadedFolio) {
            if (!_haveLoadedFolio.getAndSet(true)) {
                try {
                    setFolio(Folio.getDao().queryForId(_folio.getLocalStorageId()));
                } catch (final SQLException e) {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId());
                }
            }
        }
        return _folio;
    }

    /**
     * Saves the current queue, then resets the folio under this operation's key.
     */
    @Override
    protected void cleanUp() {
        try {
            persist();
        } catch (final SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist BaseFolioDownload during cleanup");
        }
        _getFolio().reset(_key);
    }

    /**
     * The record is deleted when completion is forced, when the final state is anything but
     * FAILED, or when the failure is terminal. A recoverable failure keeps the record so the
     * download can be resumed.
     */
    @Override
    protected void triggerCompletion(final boolean force) throws OperationException
    {
        super.triggerCompletion(force);

        if (getState() == OperationState.CANCELLED) {
            trackCancel();
        }

        if (force || getState() != OperationState.FAILED || isFailureTerminal()) {
            try {
                unpersist();
            }
            catch (final SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database", this);
            }
        }
    }

    /**
     * Both accessors trigger the one-time restore before returning the live collection. Reading
     * the fields directly could see them still empty.
     */
    protected PriorityBlockingQueue<Section> _getSectionQueue(){
        loadSerializedPersistenceData();
        return _sectionQueue;
    }

    protected Collection<Section> _getActiveSections(){
        loadSerializedPersistenceData();
        return _activeSections;
    }

    /**
     * This runs at most once. Null or empty data leaves both collections empty. An IO or SQL error
     * is logged and is not retried; both collections are then emptied, so doWork queues every
     * section again.
     */
    @SuppressWarnings("unchecked")
    private void loadSerializedPersistenceData(){
        synchronized(_haveLoadedQueues)
        {
            if(!_haveLoadedQueues.getAndSet(true))
            {
                try
                {
                    if(_serializedPersistenceData != null && _serializedPersistenceData.length() > 0)
                    {
                        // The text is decoded and read back as two collections in the order
                        // persist wrote them. Each entry is resolved through sectionQueryable,
                        // which looks the Section up by id in its DAO.
                        final byte[] rawSerializedObjects = Base64.decode(_serializedPersistenceData,Base64.DEFAULT);
                        final ByteArrayInputStream bais = new ByteArrayInputStream(rawSerializedObjects);
                        final ObjectInputStream ois = new ObjectInputStream(bais);

                        final Queryable<Section> sectionQueryable = new Queryable<Section>(){

                            @Override
                            public Section queryForId(final String id) throws SQLException {
                                return Section.getDao().queryForId(id);
                            }};

                        _persistenceUtils.readPersistedObjectCollection(ois,_sectionQueue,sectionQueryable);
                        _persistenceUtils.readPersistedObjectCollection(ois,_activeSections,sectionQueryable);

                        ois.close();
                    }
                }
                catch (final IOException ioe)
                {
                    DpsLog.e(DpsLogCategory.DATABASE, ioe, "Unable to read persisted data for [%s]",this);
                    _sectionQueue.clear();
                    _activeSections.clear();
                } catch (final SQLException e) {
                    DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read persisted data for [%s]",this);
                    _sectionQueue.clear();
                    _activeSections.clear();
                }
            }
        }
    }

    /**
     * Runs on every network change and does nothing when the network is unmetered or metered data
     * is allowed. Setting _executionException before pause makes pause skip plain-pause tracking.
     * The worker's checkForFailure then rethrows the IOException as a recoverable error.
     */
    private final Signal.Handler<NetworkInfo> _networkChangedHandler = new Signal.Handler<NetworkInfo>()
    {
        @Override
        public void onDispatch(final NetworkInfo networkInfo)
        {
            // Mimic the legacy behavior of switching from mobile to wireless networks
            if (!_preferencesService.getBoolean(R.string.prefs_key_use_metered_data, false)
                && _networkUtils.isNetworkMetered()) {
                _executionException = new IOException("Mimicking legacy switch from mobile to wifi network");
                BaseFolioDownload.this.pause();
            }
        }
    };

    /**
     * Keeps the wifi radio fully on while the worker runs. Nothing is held when there is no app
     * context or no WifiManager. The lock is tagged with the DOWNLOAD log category name.
     */
    private void acquireWifiLock()
    {
        final Context appContext = MainApplication.getAppContext();
        if (appContext != null) {
            final WifiManager wifiManager = (WifiManager)appContext.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                _wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, DpsLogCategory.DOWNLOAD.name());
                if (!_wifiLock.isHeld()) {
                    _wifiLock.acquire();
                }
            }
        }
    }

    /**
     * Does nothing when no lock was created or the lock isn't held, so doWork's finally block can
     * call it on every path.
     */
    private void releaseWifiLock()
    {
        if (_wifiLock != null) {
            if (_wifiLock.isHeld()) {
                _wifiLock.release();
            }
        }
    }

    /**
     * Runs the checks that must pass before any section downloads, calling checkForInterruption
     * between the waits so that a pause or cancel takes effect between network calls. Allowance,
     * entitlement, manifest and metadata are fetched in parallel. Storage is checked only after
     * the entitlement descriptor has updated the folio, because the check reads the folio's
     * volume, root and size.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void preDownload() throws FolioDownloadException, MetadataRetrievalFailedException, SectionDownloadException, PausedException, InterruptedException, IOException
    {
        checkForInterruption(true);

        final FutureTask<Boolean> downloadAllowedFuture = new FutureTask<Boolean>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return _distributionService.verifyDownloadAllowed();
            }
        });

        final FutureTask<EntitlementVerificationResponse> entitlementFuture = new FutureTask<EntitlementVerificationResponse>(new Callable<EntitlementVerificationResponse>() {
            @Override
            public EntitlementVerificationResponse call() throws Exception {
                return _distributionService.verifyEntitlement(_getFolio());
            }
        });

        // The error is returned instead of thrown so that the caller can throw it as a checked
        // FolioDownloadException after get(). It rejects a format version below the minimum, a
        // missing or read-only volume, and too little free space.
        final FutureTask<FolioDownloadException> storageFuture = new FutureTask<FolioDownloadException>(new Callable<FolioDownloadException>() {
            @Override
            public FolioDownloadException call() throws Exception {
                if(_folio.getFormatVersion().compareTo(MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION) < 0) {
                    return new FolioDownloadException(ViewerExceptionCode.FOLIO_FORMAT_VERSION_NOT_SUPPORTED,
                        "Attempting to download a "+_folio+"which format version ("+_folio.getFormatVersion()+") is smaller than the min version("+MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION+")");
                }
                else {
                    final StorageLocation location = _storageUtils.getLocation(_folio.getVolumeId());
                    if (location != null && location.canWrite()) {

                        final StatFs stat = _fileUtils.createStatFs(_getFolio().getRoot().getParent());
                        final long blockSize;
                        final long availableBlocks;

                        /*
                         * Determine compatible way to calculate free space, reason: SDK version < 18 use method: getAvailableBlocks()
                         * which is deprecated in version 18
                         */
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            availableBlocks = stat.getAvailableBlocks();
                            blockSize = stat.getBlockSize();
                        }
                        else {
                            availableBlocks = stat.getAvailableBlocksLong();
                            blockSize = stat.getBlockSizeLong();
                        }

                        // Free bytes are the block size times the available blocks. For example,
                        // 4096-byte blocks with 25,000 free give 102,400,000 bytes, so a
                        // 120,000,000-byte folio fails with NOT_ENOUGH_SPACE_TO_DOWNLOAD.
                        if (blockSize * availableBlocks < _getFolio().getDownloadSize()) {
                            return new FolioDownloadException(ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD,
                                "There is not enough space to download " + _getFolio());
                        }
                        else {
                            return null;
                        }
                    } else {
                            return new FolioDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR,
                                    "External storage is not present! Cannot download content.");
                    }
                }
            }
        });

        final FutureTask<FolioDescriptor> manifestFuture = getManifestFuture();
        final FutureTask<FolioDescriptor> metadataFuture = getMetadataFuture();

        // These four requests are independent and start together; storageFuture waits until the
        // entitlement has been applied.
        _executor.execute(entitlementFuture);
        _executor.execute(downloadAllowedFuture);

        _executor.execute(manifestFuture);
        _executor.execute(metadataFuture);

        try {
            // Awaited first, so a refused allowance ends pre-download before the entitlement is
            // examined.
            if (!downloadAllowedFuture.get()) {
                throw new FolioDownloadException(ViewerExceptionCode.DOWNLOAD_VERIFICATION_FAILED,
                    "It appears that this publisher account has run out of downloads.");
            }

            checkForInterruption(true);

            _er = entitlementFuture.get();
            checkForInterruption(true);
            if (_er == null) {
                throw new FolioDownloadException(ViewerExceptionCode.ENTITLEMENT_VERIFICATION_FAILED,
                    "The entitlement provided for the " + _getFolio() + " does not appear to be valid");
            }

            // Applied before the storage check, which reads the folio's volume, root and download
            // size.
            _getFolio().updateWith(_key, _er.folioDescriptor);

            _executor.execute(storageFuture);
            checkForInterruption(true);
            final FolioDownloadException e = storageFuture.get();
            if (e != null) {
                throw e;
            }

            checkForInterruption(true);

            // Sum of the queued section sizes; it becomes the requested total only when none is
            // set yet. For example, queued sections of 3, 4 and 5 MB give 12 MB, unless addSection
            // already set a total above zero.
            long estimatedDownloadSize = 0;
            for(final Section s : _getSectionQueue()) {
                estimatedDownloadSize += s.getDownloadSize();
            }

            updateProgress(
                getProgress().cloneForUpdate(
                    _getFolio().getDownloadSize(),
                    (getProgress().getTotalRequestedBytes() > 0) ? null : estimatedDownloadSize,
                    null /* bytesDownloaded */,
                    null /* bytesExtracted */,
                    null /* bytesValidated */,
                    FolioDownloadProgress.State.METADATA
                )
            );

            trackStartResume();

            // A null manifest, and below it a null metadata, is tracked as a failure and thrown
            // before it can be applied to the folio.
            final FolioDescriptor manifest = manifestFuture.get();

            checkForInterruption(true);
            if (manifest == null) {
               ManifestRetrievalFailedException ex = new ManifestRetrievalFailedException(ViewerExceptionCode.UNKNOWN_ERROR);
               trackFailure(ex);
               throw ex;
            }
            _getFolio().updateWith(_key, manifest);

            checkForInterruption(true);
            final FolioDescriptor metadata = metadataFuture.get();
            checkForInterruption(true);
            if (metadata == null) {
               MetadataRetrievalFailedException ex = new MetadataRetrievalFailedException(ViewerExceptionCode.UNKNOWN_ERROR);
               trackFailure(ex);
               throw ex;
            }
            _getFolio().updateWith(_key, metadata);
        } catch (final ExecutionException e) {
            final Throwable cause = e.getCause();

            if (cause instanceof IllegalArgumentException) {
               trackFailure(cause);
               throw (IllegalArgumentException)cause;
            } else if (cause instanceof ManifestRetrievalFailedException) {
               trackFailure(cause);
               throw (ManifestRetrievalFailedException)cause;
            } else if (cause instanceof MetadataRetrievalFailedException) {
               trackFailure(cause);
               throw (MetadataRetrievalFailedException)cause;
            } else {
                DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Caught unexpected pre-download exception");
            }
        }

        checkForInterruption(true);

        // Folio changes are saved in the background, and a save error is only logged.
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    _getFolio().persist();
                } catch (final SQLException sqle) {
                    DpsLog.e(DpsLogCategory.DATABASE, sqle, "Error when trying to persist folio to database");
                }
            }
        });

        // An override of preDownloadExtra must still leave _preDownloadComplete true, or doWork
        // keeps calling preDownload.
        preDownloadExtra();
    }

    protected abstract void trackStartResume();

    /**
     * Moves progress to DOWNLOADING and lets doWork start processing the queue.
     */
    protected void preDownloadExtra() {
        // Updating DownloadState to indicate the pre-download is done and the downloading has started
        updateProgressState(FolioDownloadProgress.State.DOWNLOADING);

        _preDownloadComplete = true;
    }

    /**
     * Only builds the future; it starts when preDownload hands it to the executor, and _folio is
     * read when it runs.
     */
    private FutureTask<FolioDescriptor> getManifestFuture() throws ManifestRetrievalFailedException {
        return new FutureTask<FolioDescriptor>(new Callable<FolioDescriptor>() {
            @Override
            public FolioDescriptor call() throws Exception {
               return _distributionService.retrieveManifest(_folio);
            }
        });
    }

    private FutureTask<FolioDescriptor> getMetadataFuture() throws MetadataRetrievalFailedException {
        return new FutureTask<FolioDescriptor>(new Callable<FolioDescriptor>() {
            @Override
            public FolioDescriptor call() throws Exception {
               return _distributionService.retrieveMetadata(_folio);
            }
        });
    }

    protected abstract void trackComplete();

    /**
     * Needs _er from preDownload. If the service rejects the completion nonce, the download fails
     * before the folio is marked installed and viewable.
     */
    protected void postDownload() throws FolioDownloadException
    {
        updateProgressState(FolioDownloadProgress.State.NONCE);

        if (!_distributionService.sendDownloadComplete(_getFolio(), _er.downloadCompleteNonce)) {
            throw new FolioDownloadException(ViewerExceptionCode.DOWNLOAD_COMPLETE_NOT_ACCEPTED,
                "Failed to send download complete");
        }

        updateProgressState(FolioDownloadProgress.State.COMPLETED);
        trackComplete();

        _getFolio().setInstalled(_key, true);
        _getFolio().setViewable(_key, true);
    }

    /**
     * Holding this object's monitor, it first reattaches to the active section. A section with no
     * operation is started again through downloadSection, an inactive operation is watched and
     * resumed, and an active one is only watched. Then, while the single slot is empty, it polls
     * the queue, skips filtered sections, and starts or resumes the first accepted one. The queue
     * is saved afterwards, except when the queue runs dry, where the method returns first.
     */
    private void processQueue() throws InterruptedException
    {
        checkForInterruption(true);

        synchronized (this) {
            // Pull off all currently active sections and attempt to activate them
            // This should be a no-op for the proper downloads, but it will
            // wake up merge operations that have been resumed
            if (!_getActiveSections().isEmpty()) {
                for (final Section s : _getActiveSections()) {
                    final Operation<?> op = s.getCurrentStateChangingOperation();
                    if (op == null) {
                        downloadSection(s);
                    }
                    else {
                        // Either branch watches the section exactly once. Watching before resume
                        // means the signals can't fire unobserved.
                        boolean wiredDoneHandler = false;
                        if (!op.isActive()) {
                            watchOperation(s);
                            wiredDoneHandler = true;

                            op.resume();
                        }

                        if (!wiredDoneHandler) {
                            watchOperation(s);
                        }
                    }
                }
            }

            // Pull one new section off the queue(s) and run it if the next
            // incoming section is active
            while (_getActiveSections().size() < 1) {
                Section s;

                synchronized(_getSectionQueue()) {
                    s = _getSectionQueue().poll();
                }

                if (s != null) {
                    // A filtered section is dropped from the queue for good, not queued again.
                    if (shouldDownloadSection(s) == false) {
                        continue;
                    }

                    // Added before the section starts, so the done handler can find it and remove
                    // it even if the operation finishes at once.
                    _getActiveSections().add(s);

                    final Operation<?> op = s.getCurrentStateChangingOperation();
                    if (op != null) {

                        watchOperation(s);

                        op.resume();
                    }
                    else{
                        downloadSection(s);
                    }
                }
                else {
                    // No more sections in the queue
                    return;
                }
            }
        }

        try {
            persist();
        } catch (final SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem persisting the queue changes for foliodownload [%s]",this);
        }
    }

    protected abstract void downloadSection(final Section s);

    protected abstract boolean shouldDownloadSection(final Section s);

    /**
     * Only BaseSectionDownload operations get the two handlers, and the done handler removes them
     * again when the section finishes.
     */
    protected void watchOperation(final Section section)
    {
        final Operation<?> op = section.getCurrentStateChangingOperation();
        if (op instanceof BaseSectionDownload) {
            final BaseSectionDownload sectionDownload = (BaseSectionDownload) op;
            sectionDownload.getProgressSignal().add(_progressHandler);
            sectionDownload.getWorkDoneSignal().add(_doneHandler);
        }
    }

    /**
     * Wakes the single worker waiting in doWork after a resume or a finished section.
     */
    private void doMoreWork()
    {
        synchronized (_workLock) {
            _workLock.notify();
        }
    }

    /**
     * Section operations report cumulative byte counts, so the last snapshot per operation is kept
     * and only the change is added to the folio totals. For example, a snapshot of 300 KB and a
     * new report of 500 KB raise a folio total of 2,000 KB to 2,200 KB. The snapshot is a clone,
     * so later changes to the live progress don't alter it. Totals are published only while the
     * download is ACTIVE.
     */
    private final Signal.Handler<Operation<BaseSectionDownload.Progress>> _progressHandler = new Signal.Handler<Operation<BaseSectionDownload.Progress>>()
    {
        @Override
        public synchronized void onDispatch(final Operation<BaseSectionDownload.Progress> operation)
        {
            final BaseSectionDownload.Progress lastKnownProgress = _operationProgress.get(operation);
            final long lastDownloadedBytes = (lastKnownProgress == null) ? 0 : lastKnownProgress.getBytesDownloaded();
            final long lastExtractedBytes = (lastKnownProgress == null) ? 0 : lastKnownProgress.getBytesExtracted();
            final long lastValidatedBytes = (lastKnownProgress == null) ? 0 : lastKnownProgress.getBytesValidated();

            final long downloadedDelta = operation.getProgress().getBytesDownloaded() - lastDownloadedBytes;
            final long extractedDelta = operation.getProgress().getBytesExtracted() - lastExtractedBytes;
            final long validatedDelta = operation.getProgress().getBytesValidated() - lastValidatedBytes;

            final FolioDownloadProgress updatedProgress = getProgress().cloneForUpdate(
                null,
                null,
                getProgress().getBytesDownloaded() + downloadedDelta,
                getProgress().getBytesExtracted() + extractedDelta,
                getProgress().getBytesValidated() + validatedDelta,
                null
            );

            _operationProgress.put(
                operation,
                operation.getProgress().clone()
            );

            if (OperationState.ACTIVE.equals(getState())) {
                updateDownloadProgress(updatedProgress);
            }
        }
    };

    /**
     * A section's error becomes the folio's stored error, and both handlers are unsubscribed. On
     * success the section leaves the active slot. On a terminal failure it leaves the slot and
     * goes back into the queue. On a recoverable failure it stays active, so processQueue resumes
     * it. The subclass hook runs next, then the worker is woken and checkForFailure rethrows the
     * stored error.
     */
    private final Signal.Handler<Operation<BaseSectionDownload.Progress>> _doneHandler = new Signal.Handler<Operation<BaseSectionDownload.Progress>>()
    {
        @Override
        public void onDispatch(final Operation<BaseSectionDownload.Progress> operation)
        {
            synchronized (_exceptionLock) {
    	        if (operation.getThrowable() != null)
                {
    	            _executionException = operation.getThrowable();
    	        }
            }

            operation.getWorkDoneSignal().remove(_doneHandler);
            operation.getProgressSignal().remove(_progressHandler);

            // Don't remove the section if it failed temporarily
            if (operation.isFailureTerminal() || _executionException == null)
            {
                // The cast relies on watchOperation attaching this handler only to
                // BaseSectionDownload operations.
                _getActiveSections().remove(((BaseSectionDownload)operation).getSection());
                _operationProgress.remove(operation);

                if (_executionException != null)
                {
                    // Make the failed section available for processing again later
                    _getSectionQueue().add((Section)operation.getOwner());
                }
            }

            onSectionDownloadDone(operation);

            doMoreWork();
        }
    };

    /**
     * Copies the total and the three byte counts, passing null for requested bytes and state,
     * which is how this class leaves a field unchanged.
     */
    private void updateDownloadProgress(final DownloadProgress downloadProgress)
    {
        synchronized (_progressLock) {
            updateProgress(
                getProgress().cloneForUpdate(
                    downloadProgress.getTotalBytes(),
                    null,

                    downloadProgress.getBytesDownloaded(),
                    downloadProgress.getBytesExtracted(),
                    downloadProgress.getBytesValidated(),

                    null
                )
            );
        }
    }

    /**
     * Changes only the stage shown for the download, such as METADATA, DOWNLOADING, NONCE or
     * COMPLETED.
     */
    protected void updateProgressState(final FolioDownloadProgress.State state) {
        synchronized (_progressLock) {
            updateProgress(
                getProgress().cloneForUpdate(
                    null,
                    null,

                    null,
                    null,
                    null,

                    state
                )
            );
        }
    }

    /**
     * addSection raises this total for each section, and preDownload sets it from the queue only
     * while it is still zero.
     */
    protected void updateRequestedBytesProgress(final long requestedBytes)
    {
        synchronized (_progressLock) {
            updateProgress(
                getProgress().cloneForUpdate(
                    null,
                    requestedBytes,

                    null,
                    null,
                    null,

                    null
                )
            );
        }
    }

    /**
     * Guards _executionException between the done handler and checkForFailure.
     */
    private final Object _exceptionLock = new Object();

    /**
     * Reaching FAILED while this thread is still running is treated as an illegal state. A stored
     * section or network error pauses the download, is tracked as recoverable and is rethrown,
     * which ends doWork.
     */
    private void checkForFailure() throws Throwable
    {
        if (getState() == OperationState.FAILED) {
            throw new IllegalStateException("FolioDownload appears to have failed but the thread is still executing!");
        }

        synchronized(_exceptionLock) {
            if (_executionException != null){
                pause();
                trackRecoverableError(_executionException);
                throw _executionException;
            }
        }
    }

    /**
     * Rebuilds progress from the bytes of the active section's operation plus the full size of
     * every installed section. For example, installed sections of 4 and 6 MB and an active one at
     * 1.5 MB give 11.5 MB. It also seeds _operationProgress, so the next report from that
     * operation counts only new bytes.
     */
    private void resetProgress()
    {
        final FolioDownloadProgress progress = new FolioDownloadProgress(_getFolio().getDownloadSize());

        long bytesDownloaded = 0;
        for (final Section s : _getActiveSections()) {
            // Links each restored active section back to this folio.
            s.associateFolio(_getFolio());

            if (s.getCurrentStateChangingOperation() instanceof BaseSectionDownload) {
                final BaseSectionDownload op = (BaseSectionDownload) s.getCurrentStateChangingOperation();
                final BaseSectionDownload.Progress opProgress = op.getProgress();

                bytesDownloaded += opProgress.getBytesDownloaded();
                _operationProgress.put(op, opProgress);
            }
        }

        /* Check for completed sections */
        for (final Section s : _getFolio().getSections().values()) {
            if (s.isInstalled()) {
                bytesDownloaded += s.getDownloadSize();
            }
        }

        progress.setBytesDownloaded(bytesDownloaded);

        setProgress(progress);
    }

    /**
     * Nothing is saved before the operation has started, and a save error is logged rather than
     * thrown.
     */
    protected void persistIfStarted()
    {
        if (_started.get()) {
            try {
                persist();
            }
            catch (final SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist Operation update to the database");
            }
        }
    }

    /**
     * persist saves this instance through the DAO and unpersist deletes it.
     */
    public abstract Dao<T, String> getInternalDao() throws SQLException;

    protected abstract void trackPaused();

    protected abstract void trackPausedByAnotherDownload();

    protected abstract void trackFailure(Throwable t);

    protected abstract void trackRecoverableError(Throwable t);

    /**
     * Called from the done handler after the section's slot is settled and before the worker is
     * woken.
     */
    protected abstract void onSectionDownloadDone(final Operation<BaseSectionDownload.Progress> operation);

    protected abstract void trackCancel();

    /**
     * Joins title, product id and issue id with ": ", for example "Spring: p1: i1".
     */
    public String getFolioName()
    {
        return _getFolio().getMagazineTitle() + ": " + _getFolio().getProductId() + ": " + _getFolio().getIssueId();
    }
}
