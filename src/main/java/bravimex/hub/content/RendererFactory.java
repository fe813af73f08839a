/*
 * Creates renderers for folio assets and owns the two schedulers they run on. Every PDF renderer
 * gets the one shared PDF scheduler, and every raster renderer gets the one raster scheduler. Both
 * schedulers are built over the injected BackgroundExecutor. The @Inject fields are filled after
 * construction, so the constructor cannot use them; the other methods can. releaseResources
 * cancels queued work on both schedulers, then queues a release of the PDF library on the PDF
 * scheduler.
 */
package bravimex.hub.content;

import bravimex.hub.foliomodel.Asset;
import bravimex.hub.foliomodel.PdfAsset;
import bravimex.hub.foliomodel.RasterAsset;
import bravimex.hub.folioview.controller.FolioViewUtils;
import bravimex.hub.image.BitmapFactory;
import bravimex.hub.model.Article;
import bravimex.hub.pdf.PdfLibrary;
import bravimex.hub.pdf.PdfManager;
import bravimex.hub.utils.FileUtils;
import bravimex.hub.utils.concurrent.BackgroundExecutor;
import bravimex.hub.utils.concurrent.PrioritizedTaskScheduler;
import bravimex.hub.utils.concurrent.ThreadUtils;

import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class RendererFactory {

    @Inject PdfManager _pdfManager;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject BitmapFactory _bitmapFactory;
    @Inject ThreadUtils _threadUtils;
    @Inject FileUtils _fileUtils;

    private final BackgroundExecutor _executor;

    private final PrioritizedTaskScheduler<LoadPriority> _pdfScheduler
        , _rasterScheduler;

	@Inject
    public RendererFactory(final BackgroundExecutor executor) {
        _executor = executor;
        // Both schedulers share one executor but are separate objects, so PDF work and raster work
        // are queued and cancelled separately.
        _pdfScheduler = new PrioritizedTaskScheduler<LoadPriority>(_executor, 1);
        _rasterScheduler = new PrioritizedTaskScheduler<LoadPriority>(_executor, 1);
    }

    public AbstractRenderer rendererForAsset(final Article article, final Asset asset) {
        AbstractRenderer renderer = null;

        // PDF renderers made here are never viewport scalable and start with the asset's size as
        // their declared size. A raster renderer gets no declared size.
        if (asset instanceof PdfAsset) {
            renderer = new PdfAssetRenderer(article, (PdfAsset) asset
                 , _pdfScheduler
                 , _pdfManager
                 , false
                 , _folioViewUtils, _threadUtils, _bitmapFactory, _fileUtils);
            renderer.setContentDeclaredSize(asset.size);
        }
        else if (asset instanceof RasterAsset) {
            renderer = new RasterAssetRenderer((RasterAsset) asset
                                                , _rasterScheduler
                                                , _bitmapFactory);
        }
        else {
            // A null asset fails both instanceof tests and throws NullPointerException here, not
            // this IllegalArgumentException.
            throw new IllegalArgumentException("Invalid asset type: " + asset.getClass().getName());
        }

        return renderer;
    }

    /**
     * Builds the same PDF renderer as rendererForAsset, except that the caller chooses viewport
     * scalability.
     */
    public AbstractRenderer rendererForPdfAsset(final Article article, final PdfAsset asset, final boolean isTall, final boolean isViewportScalable) {
        AbstractRenderer renderer = null;

        renderer = new PdfAssetRenderer(article, asset
                , _pdfScheduler
                , _pdfManager
                , isViewportScalable
                , _folioViewUtils, _threadUtils, _bitmapFactory, _fileUtils);
        renderer.setContentDeclaredSize(asset.size);
        return renderer;
    }

    public void releaseResources() {
        // Cancelling comes first so that the release task scheduled next is not cancelled along
        // with the pending renders.
        _pdfScheduler.cancelAll();
        _rasterScheduler.cancelAll();

        ListenableFutureTask<Boolean> task = ListenableFutureTask.create(
        		newPDFLibraryReleaseResourceCallable(_pdfManager.getPdfLibrary()));

        // Queued on the PDF scheduler with a null priority, so the library release goes through
        // the same queue as PDF renders instead of running on the calling thread.
        _pdfScheduler.schedule(task, null);
    }

    private static Callable<Boolean> newPDFLibraryReleaseResourceCallable(final PdfLibrary pdfLib) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
            	pdfLib.releaseResources();
                return true;
            }
        };
    }
}
