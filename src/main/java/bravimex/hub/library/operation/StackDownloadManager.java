package bravimex.hub.library.operation;

import bravimex.hub.MainApplication;
import bravimex.hub.model.Folio;
import bravimex.hub.signal.Signal;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Keeps one folio download running at a time. The download that starts last runs; the one it
 * displaces is paused and put on a stack. When the running download ends, the download on top of
 * the stack resumes.
 */
public class StackDownloadManager implements DownloadManager
{
    private BaseFolioDownload<?> _activeDownload = null;
    /**
     * Downloads paused by this manager, the most recently paused first.
     */
    private final LinkedList<BaseFolioDownload<?>> _pausedDownloads = new LinkedList<BaseFolioDownload<?>>();

    private final Signal.Handler<Operation<FolioDownloadProgress>> _workDoneHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
    {
        @Override
        public void onDispatch(final Operation<FolioDownloadProgress> operation)
        {
            onDownloadDone((BaseFolioDownload<?>) operation);
        }
    };

    /**
     * The application is handed in by ApplicationModule and may be null; nothing here needs it.
     */
    public StackDownloadManager(final MainApplication application)
    {
    }

    /**
     * Called at the start of every run of a download.
     */
    @Override
    public synchronized void monitor(final BaseFolioDownload<?> folioDownloadOperation)
    {
        _pausedDownloads.remove(folioDownloadOperation);
        if (_activeDownload == folioDownloadOperation) {
            return;
        }

        if (_activeDownload != null) {
            _activeDownload.getWorkDoneSignal().remove(_workDoneHandler);
            if (_activeDownload.isActive() && _activeDownload.pause()) {
                _activeDownload.trackPausedByAnotherDownload();
                _pausedDownloads.addFirst(_activeDownload);
            }
        }

        _activeDownload = folioDownloadOperation;
        folioDownloadOperation.getWorkDoneSignal().add(_workDoneHandler);
    }

    /**
     * A download that ended frees the slot for the most recently paused download that is still
     * paused.
     */
    private synchronized void onDownloadDone(final BaseFolioDownload<?> download)
    {
        download.getWorkDoneSignal().remove(_workDoneHandler);
        if (download != _activeDownload) {
            return;
        }

        _activeDownload = null;
        while (!_pausedDownloads.isEmpty()) {
            final BaseFolioDownload<?> next = _pausedDownloads.removeFirst();
            if (next.isPaused() && next.resume()) {
                _activeDownload = next;
                next.getWorkDoneSignal().add(_workDoneHandler);
                return;
            }
        }
    }

    @Override
    public synchronized void informOfArchive(final Folio folio)
    {
        final Iterator<BaseFolioDownload<?>> it = _pausedDownloads.iterator();
        while (it.hasNext()) {
            if (it.next().getFolio() == folio) {
                it.remove();
            }
        }

        if (_activeDownload != null && _activeDownload.getFolio() == folio) {
            onDownloadDone(_activeDownload);
        }
    }

    /**
     * The paused downloads are forgotten, not cancelled: they stay paused until resumed.
     */
    @Override
    public synchronized void clearDownloadQueueExceptTop()
    {
        _pausedDownloads.clear();
    }
}
