/*
 * Renders PDF pages synchronously through MuPDFCore into bitmaps taken from a shared pool. The
 * constructor opens the file and counts its pages; if that fails the document stays unopened and
 * getPageBitmapSync returns null. Each render claims the inherited _renderPending flag, so only
 * one render runs at a time, and registers itself with the library as the current document.
 * Closing marks the document closed at once, but the native core is destroyed later on the
 * library's worker thread.
 */
package bravimex.hub.pdf;

import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.foliomodel.Dimension;
import bravimex.hub.image.BitmapPool;
import bravimex.hub.image.RefCountedBitmap;

import android.graphics.Bitmap;

import com.adobe.mupdf.MuPDFCore;

/**
 * This class represents a PDF document with MuPDF library.
 */
public class MuPdfDocument extends PdfDocument {
  private MuPDFCore _muPdfCore = null;
  private int _numPages = 0;
  private final BitmapPool _bitmapPool;

  public MuPdfDocument(MuPdfLibrary pdfLibrary, BitmapPool bitmapPool, String filePath) {
    super(pdfLibrary, filePath);
    _bitmapPool = bitmapPool;

    try {
      // Any exception from opening or counting pages is caught below and leaves _opened false, so
      // construction itself does not fail.
      _muPdfCore = new MuPDFCore(null, filePath);
      _numPages = _muPdfCore.countPages();
      _opened = true;
    } catch (Exception e) {
      _opened = false;
    }
    // A file that opens but reports zero pages is logged here, yet it still counts as opened.
    if (!_opened || _numPages == 0) {
      DpsLog.e(DpsLogCategory.PDF, "Invalid PDF file: " + filePath);
    }
  }

  @Override
  public synchronized void close() {
    super.close();

    _pdfLibrary.postToWorkerThread(new Runnable() {
      @Override
      public void run() {
        closeInternal();
      }
    });
  }

  @Override
  public RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest pdfPageBitmapRequest) {
    RefCountedBitmap refCountedBitmap = null;
    if (_opened) {
      // A second caller that arrives while a render is in progress gets an exception instead of
      // waiting.
      if (!_renderPending.compareAndSet(false, true)) {
        throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");
      }
      _pdfLibrary.onGetPageBitmap(this);
      Dimension bitmapSize = new Dimension(pdfPageBitmapRequest.srcRect.width(), pdfPageBitmapRequest.srcRect.height());
      try {
        refCountedBitmap = _bitmapPool.getBitmap(bitmapSize, Bitmap.Config.ARGB_8888, false);
        if (refCountedBitmap != null) {
          // The whole page is scaled by the zoom level, and srcRect then selects the region of
          // that scaled page to draw. For example, a 600x800 declared size at zoom 1.5 becomes a
          // 900x1200 page.
          int pageScaledWidth = (int)Math.round(pdfPageBitmapRequest.declaredSize.width * pdfPageBitmapRequest.zoomLevel);
          int pageScaledHeight = (int)Math.round(pdfPageBitmapRequest.declaredSize.height * pdfPageBitmapRequest.zoomLevel);
          _muPdfCore.drawPage(refCountedBitmap.getBitmap(),
            pdfPageBitmapRequest.pageNum,
            pageScaledWidth,
            pageScaledHeight,
            pdfPageBitmapRequest.srcRect.left,
            pdfPageBitmapRequest.srcRect.top,
            pdfPageBitmapRequest.srcRect.width(),
            pdfPageBitmapRequest.srcRect.height(),
            pdfPageBitmapRequest.isOverlay);
          // If the thread was interrupted during drawing, the bitmap is released and the caller
          // receives null.
          if (Thread.interrupted()) {
            refCountedBitmap.release();
            refCountedBitmap = null;
          }
        }
      } catch (OutOfMemoryError e) {
        throw e;
      } finally {
        // Cleared whether drawing succeeds or throws, so the next request is not rejected.
        _renderPending.set(false);
      }
    }
    return refCountedBitmap;
  }

  @Override
  public void getPageBitmapAsync(PdfPageBitmapRequest pdfPageBitmapRequest) {
    // Not supported
  }

  @Override
  public void cancelGetPageBitmap() {
    _renderPending.set(false);
  }

  private void closeInternal() {
    if (_muPdfCore != null) {
      _muPdfCore.onDestroy();
      _muPdfCore = null;
    }
  }
}
