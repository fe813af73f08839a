/*
 * Builds the MuPDF-backed library. Construction starts a worker thread and blocks until that
 * thread is ready. newPdfDocument caches one document per file path and adds a reference on every
 * call. Posted tasks run on the worker thread.
 */
package bravimex.hub.pdf;

import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.image.BitmapPool;

import android.content.Context;

import javax.inject.Inject;

/**
 * This class is a pdf library that renders a pdf page to a bitmap.
 */
public class MuPdfLibrary extends PdfLibrary {
  @Inject
  static BitmapPool _bitmapPool;

  private static MuPdfWorkerThread _workerThread = null;

  public MuPdfLibrary(Context appContext){
    super(appContext);
    _initialized = true;
    // The caller waits on this object until the thread sets its ready flag and notifies. Checking
    // isReady before each wait covers a notify that arrives first.
    final Object readySignal = new Object();
    _workerThread = new MuPdfWorkerThread(readySignal);
    _workerThread.start();
    synchronized (readySignal) {
      try {
        // Wait until the worker thread signals that it is ready.
        while (!_workerThread.isReady()) {
          readySignal.wait();
        }
      } catch (InterruptedException e) {
        // Pass-thru
      }
    }
  }

  @Override
  public synchronized MuPdfDocument newPdfDocument(String filePath) {
    if (filePath == null || filePath.isEmpty()) {
      throw new IllegalArgumentException("PDF filePath argument is invalid.");
    }

    // Requests for a path that is already cached return the same document; each call adds a
    // reference that releasePdfDocument later drops.
    MuPdfDocument pdf = (MuPdfDocument) _pdfDocMap.get(filePath);
    if (pdf == null) {
      DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.newPdfDocument %s", filePath);
      pdf = new MuPdfDocument(this, _bitmapPool, filePath);
      _pdfDocMap.put(filePath, pdf);
    }
    pdf.AddRef();
    return pdf;
  }

  @Override
  public void postToWorkerThread(Runnable task) {
    _workerThread.post(task);
  }
}
