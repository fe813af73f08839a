/*
 * Renders one page of a PDF asset into a ref-counted bitmap, off the main thread. Callers set
 * scaling, viewport, declared size, window size, justification and scaling behavior through the
 * setters. render() packs that state into a PdfPageBitmapRequest, and calculateSrcRect derives the
 * request's source rectangle. PdfUtils.enableMuPDF picks one of two paths: a synchronous one, or
 * an asynchronous one that blocks on a lock until the PdfDocumentAdviseSink callback fills in the
 * result. Both paths open the PdfDocument lazily and keep it in _pdfDoc across renders until
 * unload() releases it. Both report numeric status codes, which render() turns into a bitmap or an
 * exception.
 */
package bravimex.hub.content;

import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.foliomodel.Dimension;
import bravimex.hub.foliomodel.HorizontalJustification;
import bravimex.hub.foliomodel.PdfAsset;
import bravimex.hub.foliomodel.ScalingBehavior;
import bravimex.hub.foliomodel.VerticalJustification;
import bravimex.hub.folioview.controller.FolioViewUtils;
import bravimex.hub.image.BitmapFactory;
import bravimex.hub.image.RefCountedBitmap;
import bravimex.hub.image.RefCountedPdfBitmap;
import bravimex.hub.model.Article;
import bravimex.hub.pdf.PdfDocument;
import bravimex.hub.pdf.PdfManager;
import bravimex.hub.pdf.PdfPageBitmapRequest;
import bravimex.hub.pdf.PdfPageBitmapResponse;
import bravimex.hub.utils.FileUtils;
import bravimex.hub.utils.PdfUtils;
import bravimex.hub.utils.concurrent.PrioritizedTaskScheduler;
import bravimex.hub.utils.concurrent.ThreadUtils;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.reader.IPdfDocumentAdviseSink;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public class PdfAssetRenderer extends AbstractRenderer {
    /**
     * Becomes true on any call to setScalingBehavior and then stays true. It sends
     * calculateSrcRect down the overlay path and is passed on in each request.
     */
    private boolean _isOverlay = false;

    /**
     * Fixed at construction. A non-scalable renderer rejects viewports and caps its scaling
     * factors at _maxAnchorScalingFactor.
     */
    private boolean _isViewportScalable = false;
    private float _scalingFactor = 1.0f;
    private float _anchorScalingFactor = 1.0f;
    /**
     * Holds the viewport used by the last render. render() compares it with _viewportRect to
     * reject a changed viewport on a non-scalable renderer. Both rects are updated in place with
     * set() and never replaced.
     */
    private Rect _prevViewportRect = new Rect();
    private Rect _viewportRect = new Rect();

    private Dimension _contentDeclaredSize = null;
    private Dimension _windowSize = null;
    private HorizontalJustification _horizontalJustification = HorizontalJustification.LEFT;
    private VerticalJustification _verticalJustification = VerticalJustification.TOP;
    private ScalingBehavior _scalingBehavior = null;

    /**
     * Sink for the asynchronous path. A new one is created for each request and set back to null
     * once that request's response is built.
     */
    private PdfDocumentAdviseSink _sink = null;
    /**
     * Opened lazily by either bitmap path and reused by later renders. unload() releases it and
     * sets it to null, so the next render creates a new one.
     */
    private PdfDocument _pdfDoc = null;

    private final PdfAsset _asset;
    private PdfManager _pdfManager;

    ThreadUtils _threadUtils;
    BitmapFactory _bitmapFactory;
    final FileUtils _fileUtils;

    /**
     * Computed once from the asset. It is the upper bound for both scaling factors on a
     * non-scalable renderer.
     */
    private final float _maxAnchorScalingFactor;

    public PdfAssetRenderer(Article article, PdfAsset asset, PrioritizedTaskScheduler<LoadPriority> scheduler, PdfManager pdfManager,
        boolean isViewportScalable,
        FolioViewUtils folioViewUtils, ThreadUtils threadUtils, final BitmapFactory bitmapFactory, final FileUtils fileUtils) {
        super(scheduler);
        // The article is used only for these null checks and is not kept.
        if (article == null || article.getFolio() == null) {
            throw new IllegalArgumentException("Article/Folio is NULL.");
        }
        _isViewportScalable = isViewportScalable;

        _asset = asset;
        _pdfManager = pdfManager;

        _threadUtils = threadUtils;
        _bitmapFactory = bitmapFactory;
        _fileUtils = fileUtils;

        _maxAnchorScalingFactor = PdfUtils.calculateMaxAnchorScalingFactor(asset);
    }

    @Override
    public RefCountedBitmap render() throws InterruptedException, ExecutionException {
        // Both bitmap paths block until the page is drawn, so a call on the main thread is refused
        // outright.
        if (_threadUtils.isMainThread()) {
            throw new IllegalStateException("Should never render a PDF on the main thread!");
        }

        // The first render always passes because the previous rect starts empty. After that, a
        // non-scalable renderer must see the same viewport every time.
        if (!_prevViewportRect.isEmpty()
                && !_prevViewportRect.equals(_viewportRect)
                && !_isViewportScalable) {
            throw new IllegalStateException("Should not render with a diff viewport on a non-Scalable render.");
        }
        _prevViewportRect.set(_viewportRect);

        String filePath = _fileUtils.normalizeUnicodeInFilePath(_asset.uri.getPath());
        // pageIndex is treated as 1-based and clamped at zero: index 3 asks for page 2, and index
        // 0 or 1 asks for page 0.
        int pageNum = Math.max(_asset.pageIndex - 1, 0);

        PdfPageBitmapRequest request = new PdfPageBitmapRequest();
        request.filePath = filePath;
        request.pageNum = pageNum;
        request.zoomLevel = _scalingFactor;
        request.anchorZoomLevel = _anchorScalingFactor;
        request.scalingBehavior = _scalingBehavior;
        request.srcRect = calculateSrcRect();
        request.declaredSize = _contentDeclaredSize;
        request.viewportRect = _viewportRect;
        request.windowSize = _windowSize;
        request.horizontalJustification = _horizontalJustification;
        request.verticalJustification = _verticalJustification;
        request.isOverlay = _isOverlay;

        RefCountedPdfBitmap bitmap = null;
        // A null response leaves bitmap null, so render() returns null instead of throwing.
        PdfPageBitmapResponse response = PdfUtils.enableMuPDF ? getPageBitmapViaMuPDF(request) : getPageBitmapViaTetra(request);

        if (response != null) {
            // Status codes: 0 success, 5 timed out, 6 canceled, 7 out of memory
            if (response.status == 7) {
                throw new OutOfMemoryError("getPageBitmap failed due to out of memory");
            } else if (response.status == 6 || response.status == 5) {
                throw new CancellationException("getPageBitmap is canceled.");
            } else if (response.status == 0 && response.refPdfBitmap != null) {
                if (response.refPdfBitmap != null) {
                    // The bitmap records the source rect, scaling factor and crop box it was drawn
                    // with. The crop box is null on the synchronous path.
                    response.refPdfBitmap.setViewport(request.srcRect);
                    response.refPdfBitmap.setScalingFactor(_scalingFactor);
                    response.refPdfBitmap.setCropBox(response.cropBox);
                    bitmap = response.refPdfBitmap;
                }
            } else {
                throw new IllegalStateException("getPageBitmap failed");
            }
        }
        return bitmap;
    }

    /**
     * Asynchronous path: sends the page request to the document, then waits on a private lock for
     * the sink's callback. It gives up after about 15 seconds in total, or on interrupt.
     */
    private PdfPageBitmapResponse getPageBitmapViaTetra(final PdfPageBitmapRequest request) {
        if (_pdfDoc == null) {
            _pdfDoc = _pdfManager.getPdfLibrary().newPdfDocument(request.filePath);
            if (_pdfDoc == null) {
                throw new IllegalArgumentException("Failed to create PdfDocument.");
            }
        }
        // Each request gets its own lock and sink, so this wait only reacts to the sink attached
        // here.
        final Object lock = new Object();

        _sink = new PdfDocumentAdviseSink(lock);
        // The sink is attached before the document is opened and before the request is sent, so no
        // callback for this request can arrive unobserved.
        _pdfDoc.attachSink(_sink);
        if (!_pdfDoc.isOpened()) {
            if (!_pdfDoc.open()) {
                DpsLog.e(DpsLogCategory.PDF, "Failed to open: %s, page %d", request.filePath, request.pageNum);
                throw new IllegalStateException("Failed to open PDF file.");
            }
        }

        long start = System.currentTimeMillis();
        _pdfDoc.getPageBitmapAsync(request);

        // The status is tested under the same lock the callback writes under. A callback that
        // arrives before wait() is therefore seen by the loop test and not lost, and the loop also
        // absorbs spurious wakeups.
        synchronized (lock) {
            while (_sink._status == -1) {
                try {
                    // Waits in slices of at most 15 seconds. Elapsed time is measured from when
                    // the request was sent, so the total wait is capped near 15 seconds, not 15
                    // seconds per slice.
                    lock.wait(15000L);
                } catch (InterruptedException e) {
                    DpsLog.d(DpsLogCategory.PDF, "getPageBitmap is interrupted: %s, page %d, time %d", request.filePath, request.pageNum, System.currentTimeMillis() - start);
                    _pdfDoc.cancelGetPageBitmap();
                    // An interrupt cancels the request and is recorded as status 6, which render()
                    // turns into a CancellationException.
                    _sink._status = 6;
                    break;
                }

                long elapsed = System.currentTimeMillis() - start;
                if (elapsed >= 15000L) {
                    DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is timed out: %s, page %d, time %d", request.filePath, request.pageNum, elapsed);
                    _sink._status = 5;
                }

                // A timeout, or an out-of-memory status seen after a wakeup, closes and unloads
                // the document. _pdfDoc is then null, so the next render opens a fresh one.
                if (_sink._status == 5 || _sink._status == 7) {
                    _pdfDoc.close();
                    unload();
                    break;
                }
            }
        }
        // Needed because the unload above may already have detached the sink and set the document
        // to null.
        if (_pdfDoc != null) {
            _pdfDoc.detachSink(_sink);
        }

        PdfPageBitmapResponse response = new PdfPageBitmapResponse();
        response.status = _sink._status;
        if (response.status == 0) {
            // A callback for a different page is turned into status 1, which render() reports as a
            // failure.
            if (request.pageNum == _sink._pageNum) {
                response.pageNum = _sink._pageNum;
                if (_sink._bitmap != null) {
                    try {
                        // The callback's bitmap is copied into a ref-counted bitmap. If that copy
                        // runs out of memory, the result becomes status 7 with no bitmap.
                        response.refPdfBitmap = _bitmapFactory.copyAndCreateRefCountedPdfBitmap(
                                _sink._bitmap
                                );
                        response.cropBox = _sink._cropBox;
                    }
                    catch (OutOfMemoryError e) {
                        DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is out of memory");
                        response.refPdfBitmap = null;
                        response.status = 7;
                    }
                }
            } else {
                DpsLog.e(DpsLogCategory.PDF, "getPageBitmap returns invalid pageNum: %s, page %d, time %d", request.filePath, request.pageNum, System.currentTimeMillis() - start);
                response.status = 1;
            }
        }

        _sink = null;
        return response;
    }

    /**
     * Synchronous path: the document draws the page on the calling thread. A null bitmap is
     * reported as status 6 and an OutOfMemoryError as status 7. The crop box is always null.
     */
    private PdfPageBitmapResponse getPageBitmapViaMuPDF(final PdfPageBitmapRequest request) {
        if (_pdfDoc == null) {
            _pdfDoc = _pdfManager.getPdfLibrary().newPdfDocument(request.filePath);
            if (_pdfDoc == null) {
                throw new IllegalArgumentException("Failed to create PdfDocument.");
            }
        }
        if (!_pdfDoc.isOpened()) {
            if (!_pdfDoc.open()) {
                DpsLog.e(DpsLogCategory.PDF, "Failed to open: %s, page %d", request.filePath, request.pageNum);
                throw new IllegalStateException("Failed to open PDF file.");
            }
        }

        PdfPageBitmapResponse response = null;
        RefCountedBitmap bitmap = null;
        try {
            bitmap = _pdfDoc.getPageBitmapSync(request);
            response = new PdfPageBitmapResponse();
            if (bitmap != null) {
                response.status = 0;
                // toPdf supplies the ref-counted PDF bitmap handed back to render(). The reference
                // returned by getPageBitmapSync is released in the finally block on every path,
                // including this one.
                response.refPdfBitmap = bitmap.toPdf();
                response.cropBox = null;
            } else {
                response.refPdfBitmap = null;
                response.status = 6;
            }
        } catch (OutOfMemoryError e) {
            DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is out of memory");
            // Only needed when the error is thrown before the response object was created.
            if (response == null) {
                response = new PdfPageBitmapResponse();
            }
            response.refPdfBitmap = null;
            response.status = 7;
        } finally {
            if (bitmap != null) {
                bitmap.release();
            }
        }

        return response;
    }

    @Override
    public boolean isViewportScalable() {
        return _isViewportScalable;
    }
    @Override
    public void setScalingFactor(final float anchorScalingFactor, final float scalingFactor) {
        // A non-scalable renderer ignores scalingFactor: both factors become the anchor factor,
        // capped at the maximum. With a maximum of 2.0, anchor 3.0 gives 2.0 for both, and anchor
        // 1.5 gives 1.5 for both. A scalable renderer takes both values as given.
        if (!_isViewportScalable) {
            // Don't scale up more than the max
            _anchorScalingFactor = Math.min(_maxAnchorScalingFactor, anchorScalingFactor);
            _scalingFactor = _anchorScalingFactor;
        } else {
            _anchorScalingFactor = anchorScalingFactor;
            _scalingFactor = scalingFactor;
        }
    }
    @Override
    public void setViewport(final Rect rect) {
        if (!_isViewportScalable) {
            throw new IllegalStateException("Only viewport scalable renderers take viewports. Non-viewport scalable renderers will render the entire pdf");
        }
        // A null or empty rect is ignored, and the previous viewport is kept.
        if (rect != null
            && !rect.isEmpty()) {
            _viewportRect.set(rect);
        }
    }
    @Override
    public Rect getViewport() {
        // Returns the live field, so changing the returned Rect changes the viewport the next
        // render uses.
        return _viewportRect;
    }
    @Override
    public void setContentDeclaredSize(final Dimension dimension) {
        _contentDeclaredSize = dimension;
    }
    @Override
    public void setScalingBehavior(final ScalingBehavior scalingBehavior) {
        // Any call, even with null, switches this renderer to overlay mode for good.
        _isOverlay = true;
        _scalingBehavior = scalingBehavior;
    }
    @Override
    public void setWindowSize(final Dimension windowSize) {
        _windowSize = windowSize;
    }
    @Override
    public void setHorizontalJustification(final HorizontalJustification justification) {
        _horizontalJustification = justification;
    }
    @Override
    public void setVerticalJustification(final VerticalJustification justification) {
        _verticalJustification = justification;
    }

    @Override
    public void unload() {
        // A second call does nothing, because _pdfDoc is already null.
        if (_pdfDoc != null) {
            _pdfDoc.detachSink(_sink);
            _pdfManager.getPdfLibrary().releasePdfDocument(_pdfDoc);
            _pdfDoc = null;
        }
    }

    /**
     * Starts from the asset size times the scaling factor: 768x1024 at 1.5 gives (0,0,1152,1536).
     * In overlay mode, PdfUtils instead computes the rect from window size, asset size, viewport,
     * behavior, factor and justification. Otherwise a non-empty viewport clips the rect: viewport
     * (0,500,1152,1200) yields (0,500,1152,1200). Android's Rect.intersect leaves the rect
     * unchanged when the viewport does not overlap it.
     */
    private Rect calculateSrcRect() {
        int srcWidth = Math.round(_asset.size.width * _scalingFactor);
        int srcHeight = Math.round(_asset.size.height * _scalingFactor);
        Rect srcRect = new Rect(0,0,srcWidth, srcHeight);
        if (_isOverlay) {
            srcRect = PdfUtils.calculateOverlaySrcRectClippedToViewport(
                    _windowSize,
                    _asset.size,
                    _viewportRect,
                    _scalingBehavior,
                    _scalingFactor,
                    _verticalJustification,
                    _horizontalJustification);
        } else if (_viewportRect != null && !_viewportRect.isEmpty()) {
            // Clip to viewport
            srcRect.intersect(_viewportRect);
        }

        // Logs zeros wherever the window size or viewport is null.
        DpsLog.v(DpsLogCategory.PDF, "PdfAssetRenderer.calculateSrcRect srcRect(%d, %d, %d, %d) _windowSize(%d, %d), viewportRect(%d, %d, %d, %d)",
                srcRect.left, srcRect.top, srcRect.right, srcRect.bottom,
                _windowSize != null ? _windowSize.width : 0,
                _windowSize != null ? _windowSize.height : 0,
                _viewportRect != null ? _viewportRect.left : 0,
                _viewportRect != null ? _viewportRect.top : 0,
                _viewportRect != null ? _viewportRect.right : 0,
                _viewportRect != null ? _viewportRect.bottom : 0
                );
        return srcRect;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + ", uri:" + _asset.uri;
    }

    /**
     * Receives the asynchronous result. A _status of -1 means no callback has arrived yet, and
     * that is the condition the wait loop tests.
     */
    class PdfDocumentAdviseSink implements IPdfDocumentAdviseSink {

        public int _status = -1;
        public int _pageNum = -1;
        public Bitmap _bitmap = null;
        public Rect _cropBox = null;

        private final Object _responseReadySignal;

        public PdfDocumentAdviseSink(Object responseReadySignal) {
            _responseReadySignal = responseReadySignal;
        }

        @Override
        public void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropbox ) {
            // The fields are written under the lock that the render thread checks the status
            // under, so once it sees the status it sees the whole result.
            synchronized (_responseReadySignal) {
                _status = status;
                _pageNum = pageNum;
                _cropBox = cropbox;
                _bitmap = bitmap;
                _responseReadySignal.notify();
            }
        }
    }
}
