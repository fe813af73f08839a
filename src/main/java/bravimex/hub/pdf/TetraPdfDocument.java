/*
 * Renders pages asynchronously through a PageView that this document owns. getPageBitmapAsync
 * claims the render flag and registers with the library; the PageView then either opens the
 * document with the request or renders the page. onOpened marks the document as opened. Cancel and
 * close are forwarded to the PageView.
 */
package bravimex.hub.pdf;

import bravimex.hub.image.RefCountedBitmap;

import com.adobe.reader.ARDocViewManager;
import com.adobe.reader.PageView;

/**
 * This class represents a PDF document rendered through a PageView.
 */
public class TetraPdfDocument extends PdfDocument {
  private final PageView _pageView;

  public TetraPdfDocument(TetraPdfLibrary tetraPdfLibrary, String filePath) {
    super(tetraPdfLibrary, filePath);
    _pageView = new PageView(this);
  }

  @Override
  public synchronized void close() {
    super.close();
    _pageView.closeDocument();
  }

  public void postToWorkerThread(Runnable r) {
    if (_pdfLibrary == null) {
      throw new IllegalStateException("_pdfLibrary is null");
    } else {
      _pdfLibrary.postToWorkerThread(r);
    }
  }

  @Override
  public synchronized void getPageBitmapAsync(PdfPageBitmapRequest pdfPageBitmapRequest) {
    // The flag is cleared again by cancelGetPageBitmap, close or the inherited onPageBitmapReady;
    // until one of these runs, further requests throw.
    if (!_renderPending.compareAndSet(false, true)) {
      throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");
    }
    _pdfLibrary.onGetPageBitmap(this);

    // Before onOpened has been called, the request goes to openDocument, so no separate step is
    // needed to open the document.
    if (!_opened) {
      _pageView.openDocument(pdfPageBitmapRequest);
    } else {
      _pageView.getPageBitmap(pdfPageBitmapRequest);
    }
  }

  @Override
  public RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest pdfPageBitmapRequest) {
    // Not supported
    return null;
  }

  @Override
  public void cancelGetPageBitmap() {
    // Calls the PageView only when a render was actually pending; a repeated cancel does nothing.
    if (_renderPending.getAndSet(false)) {
      _pageView.cancelGetPageBitmap();
    }
  }

  public void trimCache(ARDocViewManager docView) {
    if (_pdfLibrary != null) {
      ((TetraPdfLibrary) _pdfLibrary).trimCache(docView);
    }
  }

  public void onOpened() {
    _opened = true;
  }

  public PageView getPageView() {
    return _pageView;
  }
}
