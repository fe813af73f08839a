package bravimex.hub.library.operation;

import bravimex.hub.model.FolioPart;
import bravimex.hub.model.vo.DownloadPriority;
import bravimex.hub.signal.Signal;
import bravimex.hub.signal.SignalFactory;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

/**
 * Downloads the parts of a section that are not installed yet. Once a part is in and no
 * high-priority part is left, the priority-download-done signal fires, and FolioDownload makes
 * the folio viewable before the rest arrives.
 */
@DatabaseTable
public class SectionDownload extends BaseSectionDownload<SectionDownload>
{
    private static Dao<SectionDownload, String> _dao = null;

    private SignalFactory.SignalImpl<Void> _priorityDownloadDoneSignal;
    private volatile boolean _priorityDownloadDone = false;

    public static Dao<SectionDownload, String> getDao() throws SQLException
    {
        if (SectionDownload._dao == null)
        {
            SectionDownload._dao = _persistenceManager.createDao(SectionDownload.class);
        }

        return SectionDownload._dao;
    }

    SectionDownload()
    {
        super();
    }

    @Override
    public void postConstruct()
    {
        _priorityDownloadDoneSignal = _signalFactory.createSignal();
        super.postConstruct();
    }

    public Signal<Void> getPriorityDownloadDoneSignal()
    {
        return _priorityDownloadDoneSignal;
    }

    @Override
    public Dao<SectionDownload, String> getInternalDao() throws SQLException
    {
        return getDao();
    }

    @Override
    protected boolean shouldDownloadPart(FolioPart<?> part)
    {
        return !part.isInstalled();
    }

    @Override
    protected void onPartInstalled(FolioPart<?> part)
    {
        for (FolioPart<?> pending : getPendingParts())
        {
            if (pending.getDownloadPriority() == DownloadPriority.HIGH)
            {
                return;
            }
        }
        dispatchPriorityDownloadDone();
    }

    /**
     * A section with nothing left to fetch also signals, so the folio still becomes viewable.
     */
    @Override
    protected void doWork() throws Throwable
    {
        super.doWork();
        dispatchPriorityDownloadDone();
    }

    private void dispatchPriorityDownloadDone()
    {
        if (!_priorityDownloadDone)
        {
            _priorityDownloadDone = true;
            _priorityDownloadDoneSignal.dispatch(null);
        }
    }
}
