package bravimex.hub.pdf;

import bravimex.hub.image.RefCountedBitmap;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.reader.IPdfDocumentAdviseSink;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This abstract class represents a PDF document and
 * provides interface to PDF document.
 */
public abstract class PdfDocument {
  protected final PdfLibrary _pdfLibrary;
  protected final String _filePath;
  protected int _refCount = 0;

  protected List<IPdfDocumentAdviseSink> _sinkList = new ArrayList<IPdfDocumentAdviseSink>();
  protected AtomicBoolean _renderPending = new AtomicBoolean(false);
  protected volatile boolean _opened = false;

  public PdfDocument(PdfLibrary pdfLibrary, String filePath) {
    _pdfLibrary = pdfLibrary;
    _filePath = filePath;
  }

  /**
   * Increments the reference count.
   */
  public synchronized void AddRef() {
    _refCount++;
  }

  /**
   * Decrements the reference count.
   *
   * @return The new reference count.
   */
  public synchronized int Release() {
    // Releasing more references than were added throws instead of letting the count go negative.
    if (_refCount <= 0) {
      throw new UnsupportedOperationException("Invalid refCount in PdfDocument.Release().");
    }
    --_refCount;
    return _refCount;
  }

  /**
   * Opens the document.
   * The default implementation returns true.
   * You can override this function if there is a process to open the document.
   *
   * @return True for success; otherwise false.
   */
  public boolean open() {
    return true;
  }

  /**
   * Checks if the document is opened.
   *
   * @return True is the document is opened; otherwise false.
   */
  public boolean isOpened() {
    return _opened;
  }

  /**
   * Close the document.
   * The file cannot be guaranteed when this call returns.
   *
   * The default implementation sets the _opened flag to false;
   * You should override this function if there is a process to close the document.
   */
  public synchronized void close() {
    // Clears the pending render so that cancel or a later request is not blocked by a closed
    // document.
    _renderPending.set(false);
    _opened = false;
  }

  public String getFilePath() {
    return _filePath;
  }

  public synchronized void attachSink(IPdfDocumentAdviseSink pdfPageRenderAdviseSink) {
    // Null and duplicate sinks are ignored.
    if (pdfPageRenderAdviseSink != null && !_sinkList.contains(pdfPageRenderAdviseSink)) {
      _sinkList.add(pdfPageRenderAdviseSink);
    }
  }

  public synchronized void detachSink(IPdfDocumentAdviseSink pdfPageRenderAdviseSink) {
    if (pdfPageRenderAdviseSink != null && _sinkList.contains(pdfPageRenderAdviseSink)) {
      _sinkList.remove(pdfPageRenderAdviseSink);
    }
  }

  public abstract RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest pdfPageBitmapRequest);
  public abstract void getPageBitmapAsync(PdfPageBitmapRequest pdfPageBitmapRequest);
  public abstract void cancelGetPageBitmap();

  /* Notifies all attached sinks that a page bitmap is ready. */
  public void onPageBitmapReady(int pageNum, int status, Bitmap bitmap, Rect cropBox) {
    // Cleared before the callbacks so that a sink can request the next page from inside
    // onPageBitmapReady.
    _renderPending.set(false);
    List<IPdfDocumentAdviseSink> tempSinkList;
    synchronized (this) {
      // Copied under the lock and notified outside it, so sinks may attach or detach during the
      // callback.
      tempSinkList = new ArrayList<IPdfDocumentAdviseSink>(_sinkList);
    }
    for (IPdfDocumentAdviseSink pdfDocumentAdviseSink : tempSinkList) {
      pdfDocumentAdviseSink.onPageBitmapReady(status, pageNum, bitmap, cropBox);
    }
  }

}
