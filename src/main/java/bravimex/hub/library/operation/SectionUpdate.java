package bravimex.hub.library.operation;

import bravimex.hub.model.FolioPart;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

/**
 * Fetches again the parts of an installed section whose server version moved on, and the parts
 * the section gained since it was installed.
 */
@DatabaseTable
public class SectionUpdate extends BaseSectionDownload<SectionUpdate>
{
    private static Dao<SectionUpdate, String> _dao = null;

    public static Dao<SectionUpdate, String> getDao() throws SQLException
    {
        if (SectionUpdate._dao == null)
        {
            SectionUpdate._dao = _persistenceManager.createDao(SectionUpdate.class);
        }

        return SectionUpdate._dao;
    }

    SectionUpdate()
    {
        super();
    }

    @Override
    public Dao<SectionUpdate, String> getInternalDao() throws SQLException
    {
        return getDao();
    }

    @Override
    protected boolean shouldDownloadPart(FolioPart<?> part)
    {
        return !part.isInstalled() || part.getInstalledVersion() != part.getCurrentServerVersion();
    }
}
