/*
 * Runs and records an archive operation on one Folio, stored in its own ORMLite table with a
 * foreign key to that folio. A caller sets the folio with setFolio. doWork first persists this
 * row, tells the download and media playback managers, and resets the folio. When the viewer
 * setting is on and no user is signed in, it also removes the folio from the library model and
 * deletes its record. On completion, triggerCompletion deletes the row unless the operation ended
 * in a non-terminal failure, so a retryable archive stays stored. persist and unpersist share
 * _persistenceLock, and _unpersisted makes deletion one-way.
 */
package bravimex.hub.library.operation;

import bravimex.hub.auth.AuthenticationProvider;
import bravimex.hub.configuration.SettingsService;
import bravimex.hub.content.MediaPlaybackManager;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.library.model.LibraryModel;
import bravimex.hub.library.operation.exceptions.OperationException;
import bravimex.hub.model.Folio;
import bravimex.hub.persistence.Persistable;
import bravimex.hub.persistence.PersistenceManager;
import bravimex.hub.utils.FileUtils;
import bravimex.hub.utils.concurrent.BackgroundExecutor;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * An archive operation on a {@link Folio}.
 */
@DatabaseTable
public class FolioArchive extends Operation<Void> implements Persistable
{
    /**
     * Created by getDao on first use and shared by every instance.
     */
    private static Dao<FolioArchive, String> _dao = null;

    /**
     * When a row is read back, ORMLite fills in only the folio's id here, which is why _getFolio
     * reloads the full object.
     */
    @DatabaseField(columnName = "folioId", foreign = true)
    private Folio _folio;
    /**
     * Stays false for a row read from the database, so the first _getFolio call does one lookup by
     * id.
     */
    private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);
    private final Object _persistenceLock = new Object();
    /**
     * Set once by unpersist and never cleared; after that, persist writes nothing, so a finished
     * archive is not put back in the table.
     */
    private final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    /**
     * Static because the static getDao needs it; it is filled by FolioArchive$$StaticInjection,
     * which must run before the first getDao call.
     */
    @Inject
    static PersistenceManager _persistenceManager;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    FileUtils _fileUtils;

    @Inject
    SettingsService _settingsService;

    @Inject
    AuthenticationProvider _authenticationProvider;

    @Inject
    LibraryModel _libraryModel;

    @Inject
    DownloadManager _downloadManager;

    @Inject
    MediaPlaybackManager _mediaPlaybackManager;

    public static Dao<FolioArchive, String> getDao() throws SQLException
    {
        if (FolioArchive._dao == null)
        {
            FolioArchive._dao = _persistenceManager.createDao(FolioArchive.class);
        }

        return FolioArchive._dao;
    }

    protected FolioArchive()
    {
        super(true);
    }

    @Override
    public void postConstruct()
    {
        super.postConstruct();

        if (getState().equals(OperationState.PAUSED))
        {
            // A restored archive that was paused resumes right away.
            resume();
        }
    }

    public void setFolio(Folio folio)
    {
        _folio = folio;
        // Marking the folio as loaded stops _getFolio from replacing it with a database copy.
        _haveLoadedFolio.set(true);
        setOwner(folio);
    }

    public void persist() throws SQLException
    {
        if (!_unpersisted.get())
        {
            DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting FolioArchive w/id: %s and folio: %s",
                    getId(), _getFolio());
            synchronized (_persistenceLock)
            {
                // createOrUpdate inserts a new row or overwrites the one with the same id, so
                // repeated persist calls leave a single row.
                getDao().createOrUpdate(this);
            }
        }
    }

    public void unpersist() throws SQLException
    {
        // getAndSet makes the delete run at most once, even if several completion paths call this
        // method.
        if (!_unpersisted.getAndSet(true))
        {
            synchronized (_persistenceLock)
            {
                getDao().delete(this);
            }
        }
    }

    protected Folio _getFolio()
    {
        synchronized (_haveLoadedFolio)
        {
            // Only the first caller reloads. For example, an archive restored at startup holds an
            // id-only folio, so its first call queries by that id and stores the full folio
            // through setFolio.
            if (!_haveLoadedFolio.getAndSet(true))
            {
                try
                {
                    setFolio(Folio.getDao().queryForId(_folio.getLocalStorageId()));
                }
                catch (SQLException se)
                {
                    // On failure the id-only folio is kept, and the flag is already true, so the
                    // lookup is not tried again.
                    DpsLog.e(DpsLogCategory.DOWNLOAD,
                            "Database exception when getting folio, folioId = %s",
                            _folio.getLocalStorageId());
                }
            }
        }

        return _folio;
    }

    @Override
    protected void doWork() throws Throwable
    {
        // The row is written before any side effects, so it exists while the archive is in
        // progress.
        persist();

        _downloadManager.informOfArchive(_folio);
        _mediaPlaybackManager.informOfArchive(_folio);
        _folio.reset(_key);

        // Only in this viewer mode with no signed-in user is the folio also dropped from the
        // library and its record deleted; otherwise it stays listed in its reset state.
        if (_settingsService.isAdobeContentViewer()
                && !_authenticationProvider.isAuthenticated())
        {
            List<Folio> toRemove = new ArrayList<Folio>();
            toRemove.add(_folio);
            _libraryModel.removeFolios(_key, toRemove);

            _folio.unpersist();
            _libraryModel.persist();
        }
    }

    @Override
    protected void triggerCompletion(final boolean force) throws OperationException
    {
        super.triggerCompletion(force);

        // Deletes the row on a forced completion, on any end state other than FAILED, or on a
        // terminal failure; a non-terminal failure keeps the row.
        if (force
                || getState() != OperationState.FAILED
                || isFailureTerminal())
        {
            try
            {
                unpersist();
            }
            catch (SQLException e)
            {
                // The error is only logged, so completion itself still stands.
                DpsLog.e(DpsLogCategory.DATABASE, e,
                        "Failed to remove [%s] from the Database", this);

            }
        }
    }

}
