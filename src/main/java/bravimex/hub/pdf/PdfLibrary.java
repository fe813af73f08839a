/*
 * Base class for the PDF libraries. The document cache, the current document and the init state
 * are static fields shared by every instance. Documents are reference counted: subclasses add a
 * reference on each newPdfDocument call, and onGetPageBitmap holds an extra reference on the
 * document being rendered. releasePdfDocument closes a document and removes it from the cache once
 * its count reaches zero.
 */
package bravimex.hub.pdf;

import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;

import android.content.Context;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This base PdfLibrary class provides a set of interface for the derived class.
 */
public abstract class PdfLibrary {
  protected static boolean _initialized = false;
  protected static Context _appContext = null;
  protected static PdfDocument _currentPdf = null;
  /**
   * Each constructor call replaces this map with a new empty one, discarding any documents an
   * earlier instance had cached.
   */
  protected static ConcurrentHashMap<String, PdfDocument> _pdfDocMap = null;

  public PdfLibrary(Context appContext) {
    if (appContext == null) {
      throw new NullPointerException("context was null");
    }
    _appContext = appContext;
    _pdfDocMap = new ConcurrentHashMap<String, PdfDocument>();
  }

  public abstract PdfDocument newPdfDocument(String filePath);

  public synchronized void releasePdfDocument(PdfDocument pdfDocument) {
    if (_initialized && pdfDocument != null) {
      // For example, a document fetched twice and then rendered has a count of 3, and it closes
      // only on the third release.
      if (pdfDocument.Release() == 0) {
        DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.releasePdfDocument: %s", pdfDocument.getFilePath());
        pdfDocument.close();
        _pdfDocMap.remove(pdfDocument.getFilePath());
      }
    }
  }

  public synchronized void onGetPageBitmap(PdfDocument pdfDocument) {
    DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.onGetPageBitmap: %s", pdfDocument.getFilePath());

    // Releasing the previous current document first means that switching to another document
    // closes the old one when nothing else holds a reference to it.
    releasePdfDocument(_currentPdf);
    _currentPdf = pdfDocument;
    _currentPdf.AddRef();
  }

  public synchronized void releaseResources() {
    if (_initialized) {
      // Close current PDF and set it to null
      releasePdfDocument(_currentPdf);
      _currentPdf = null;

      // Clean up PDF document map
      if (!_pdfDocMap.isEmpty()) {
        // Documents still cached at this point still have unreleased references; each one is
        // closed and the cache is emptied, whatever its count.
        DpsLog.w(DpsLogCategory.PDF, "PdfLibrary.releaseResources: PdfDocument leak(%d) is detected", _pdfDocMap.size());

        // Close all PDF documents
        Iterator it = _pdfDocMap.entrySet().iterator();
        while (it.hasNext()) {
          Map.Entry pairs = (Map.Entry) it.next();
          ((PdfDocument)pairs.getValue()).close();
        }
        _pdfDocMap.clear();
      }
    }
  }

  public PdfDocument getCurrentPdf() {
    return _currentPdf;
  }

  public abstract void postToWorkerThread(Runnable r);
}
