/*
 * Declares how folio downloads are monitored, archives reported and the queue cleared except its
 * head.
 */
package bravimex.hub.library.operation;

import bravimex.hub.model.Folio;

public interface DownloadManager
{
    public void informOfArchive(Folio folio);

    public void monitor(final BaseFolioDownload<?> folioDownloadOperation);

    public void clearDownloadQueueExceptTop();
}
