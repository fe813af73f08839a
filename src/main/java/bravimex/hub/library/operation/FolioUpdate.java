package bravimex.hub.library.operation;

import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.model.Section;
import bravimex.hub.persistence.ModelObjectCache;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

/**
 * Updates an installed folio: after the new manifest is applied, the sections whose server
 * version moved on, or whose parts did, are fetched again through SectionUpdate. Only downloads
 * are tracked by analytics, so the tracking hooks do nothing here.
 */
@DatabaseTable
public class FolioUpdate extends BaseFolioDownload<FolioUpdate>
{
    private static Dao<FolioUpdate, String> _dao = null;

    public static Dao<FolioUpdate, String> getDao() throws SQLException
    {
        if (FolioUpdate._dao == null)
        {
            FolioUpdate._dao = _persistenceManager.createDao(FolioUpdate.class);
        }

        return FolioUpdate._dao;
    }

    @Override
    public void postConstruct()
    {
        // As FolioDownload: cached under its id before the superclass setup runs.
        if (getId() != null)
        {
            try
            {
                ((ModelObjectCache) FolioUpdate.getDao().getObjectCache()).silentPut(
                        FolioUpdate.class, getId(), this);
            }
            catch (SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE,
                        "The was a problem adding a FolioUpdate to the database cache", e);
            }
        }

        super.postConstruct();
    }

    @Override
    public Dao<FolioUpdate, String> getInternalDao() throws SQLException
    {
        return getDao();
    }

    @Override
    protected boolean shouldDownloadSection(Section section)
    {
        return !section.isInstalled()
                || section.getInstalledVersion() != section.getCurrentServerVersion()
                || section.canUpdate();
    }

    /**
     * The progress counted every installed section as downloaded. Once the manifest tells which of
     * them are fetched again, it is rebuilt without those: their SectionUpdates report them anew.
     */
    @Override
    protected void preDownloadExtra()
    {
        setProgress(null);
        long refetched = 0;
        for (final Section section : _getFolio().getSections().values())
        {
            if (section.isInstalled() && shouldDownloadSection(section))
            {
                refetched += section.getDownloadSize();
            }
        }
        final FolioDownloadProgress progress = getProgress();
        setProgress(progress.cloneForUpdate(null, null, progress.getBytesDownloaded() - refetched, null, null, null));

        super.preDownloadExtra();
    }

    @Override
    protected void downloadSection(Section section)
    {
        Operation<?> op = _operationFactory.createSectionUpdate(section);
        watchOperation(section);

        try
        {
            op.start(_executor);
        }
        catch (Operation.DoubleStartException e)
        {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
        }
    }

    @Override
    protected void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> operation)
    {
    }

    @Override
    protected void trackStartResume()
    {
    }

    @Override
    protected void trackComplete()
    {
    }

    @Override
    protected void trackFailure(Throwable t)
    {
    }

    @Override
    protected void trackRecoverableError(Throwable t)
    {
    }

    @Override
    protected void trackCancel()
    {
    }

    @Override
    protected void trackPaused()
    {
    }

    @Override
    protected void trackPausedByAnotherDownload()
    {
    }
}
