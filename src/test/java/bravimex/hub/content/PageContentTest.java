package bravimex.hub.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import bravimex.hub.NativeLibraryFragment;
import bravimex.hub.R;
import bravimex.hub.content.delegates.IContentLifecycle;
import bravimex.hub.folioview.FolioActivity;
import bravimex.hub.folioview.ReaderTestBase;
import bravimex.hub.folioview.controller.FolioViewUtils;
import bravimex.hub.folioview.controller.NavigationController;
import bravimex.hub.foliomodel.Dimension;
import bravimex.hub.foliomodel.RasterAsset;
import bravimex.hub.image.BitmapFactory;
import bravimex.hub.image.BitmapPool;
import bravimex.hub.image.RefCountedBitmap;
import bravimex.hub.pdf.MuPdfLibrary;
import bravimex.hub.pdf.PdfManager;
import bravimex.hub.pdf.TetraPdfLibrary;
import bravimex.hub.utils.PdfUtils;
import bravimex.hub.utils.concurrent.BackgroundExecutor;
import bravimex.hub.utils.concurrent.PrioritizedTaskScheduler;

import com.google.common.util.concurrent.FutureCallback;

import org.junit.After;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The pages' content, raster and PDF (the PDF renderer's stand-ins draw page 1 white, page 2 in 0xFFE8F0FF). */
public class PageContentTest extends ReaderTestBase {

    private static final int PDF_PAGE_1 = 0xFFFFFFFF;
    private static final int PDF_PAGE_2 = 0xFFE8F0FF;

    @After
    public void useMuPdfAgain() {
        PdfUtils.enableMuPDF = true;
    }

    /** The colour at the centre of the view as it draws itself (0, transparent, when nothing is drawn). */
    public static int colourAtCentre(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    /** Waits for background renders to bring the view to the colour (a few seconds at most). */
    public static void assertShows(int colour, View view) throws Exception {
        waitFor(() -> colourAtCentre(view) == colour, 5000);
        assertEquals(Integer.toHexString(colour), Integer.toHexString(colourAtCentre(view)));
    }

    /** The pages of an article, in order. */
    private static List<CrossfadeView> pages(FolioActivity activity, int article) {
        return views(activity.findViewById(android.R.id.content).findViewById(article), CrossfadeView.class);
    }

    /** Opens the folio on the PDF article. */
    private FolioActivity openPdfArticle() {
        FolioActivity activity = openFolio();
        get(NavigationController.class).setFolioPosition(folio().getArticles().get(1));
        run(1000);
        return activity;
    }

    @Test
    public void rasterPagesRenderIntoTheirViews() throws Exception {
        FolioActivity activity = openFolio();
        assertShows(0xFF3060C0, pages(activity, 0).get(0));

        swipe(activity, 160, 400, 160, 100);
        assertShows(0xFF30A050, pages(activity, 0).get(1));
    }

    /** A raster render that a cancel overtakes still decodes, and its bitmap goes back to the pool. */
    @Test
    public void renderCancelledWhileDecodingReturnsItsBitmapToThePool() throws Exception {
        AtomicReference<RefCountedBitmap> decoded = new AtomicReference<>();
        RasterAssetRenderer renderer = new RasterAssetRenderer(
                new RasterAsset(Uri.fromFile(new File(_folioDir, "overlays/two.png")), new Dimension(12, 8)),
                new PrioritizedTaskScheduler<LoadPriority>(get(BackgroundExecutor.class), 1), get(BitmapFactory.class)) {
            @Override
            public RefCountedBitmap render() {
                cancel();
                decoded.set(super.render());
                return decoded.get();
            }
        };
        renderer.renderAsync(new FutureCallback<RefCountedBitmap>() {
            @Override
            public void onSuccess(RefCountedBitmap bitmap) {
            }

            @Override
            public void onFailure(Throwable t) {
            }
        });
        assertTrue(waitFor(() -> decoded.get() != null, 5000));
        BitmapPool pool = get(BitmapPool.class);
        assertTrue(waitFor(() -> pool.getBitmap(new Dimension(12, 8), Bitmap.Config.ARGB_8888, false).getBitmap()
                == decoded.get().getBitmap(), 5000));
    }

    /** The PDF article has the two pages that its Folio.xml gives, and they show the file's pages 1 and 2. */
    @Test
    public void pdfPagesRenderThroughMuPdf() throws Exception {
        assertTrue(get(PdfManager.class).getPdfLibrary() instanceof MuPdfLibrary);
        FolioActivity activity = openPdfArticle();
        assertEquals(2, get(FolioViewUtils.class).getCurrentArticleNumberOfPages(folio().getArticles().get(1)));
        assertShows(PDF_PAGE_1, pages(activity, 1).get(0));

        swipe(activity, 160, 400, 160, 100);
        assertShows(PDF_PAGE_2, pages(activity, 1).get(1));
    }

    /**
     * The library's debug menu switches to the Tetra renderer, which answers through
     * IPdfDocumentAdviseSink: PdfDocument must hand PdfAssetRenderer the status first, then the
     * page number, or every page after the first counts as failed.
     */
    @Test
    public void pdfPagesRenderThroughTetraWithTheStatusBeforeThePageNumber() throws Exception {
        new NativeLibraryFragment().onOptionsItemSelected(new RoboMenuItem(R.id.menu_enable_mu_PDF));
        assertTrue(get(PdfManager.class).getPdfLibrary() instanceof TetraPdfLibrary);

        FolioActivity activity = openPdfArticle();
        assertShows(PDF_PAGE_1, pages(activity, 1).get(0));
        swipe(activity, 160, 400, 160, 100);
        assertShows(PDF_PAGE_2, pages(activity, 1).get(1));
    }

    /** A damaged file leaves its page empty, with the error logged, and the reader goes on. */
    @Test
    public void damagedPdfShowsTheContentErrorInsteadOfACrash() throws Exception {
        File pdf = new File(_folioDir, "pdf/doc.pdf");
        byte[] start = Files.readAllBytes(pdf.toPath());
        FileOutputStream out = new FileOutputStream(pdf);
        out.write(start, 0, 200);
        out.close();

        FolioActivity activity = openPdfArticle();
        assertTrue(waitFor(() -> logged("Invalid PDF file"), 5000));
        CrossfadeView page = pages(activity, 1).get(0);
        assertEquals(0, colourAtCentre(page));
        assertEquals(IContentLifecycle.ReadyState.NONE, page.getLifecycleDelegate().getReadyState());
        assertFalse(activity.isFinishing());

        swipe(activity, 250, 200, 50, 200);
        assertEquals(2, folio().getScrollPosition().getFocusIndex());
    }

    /** A page past the file's own page count fails like a damaged one; the file's pages still show. */
    @Test
    public void pagePastTheFilesPageCountShowsTheContentError() throws Exception {
        File xml = new File(_folioDir, "pdf/Folio.xml");
        String text = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
        Files.write(xml.toPath(), text.replace("pages=\"2\"", "pages=\"3\"").getBytes(StandardCharsets.UTF_8));

        FolioActivity activity = openPdfArticle();
        swipe(activity, 160, 400, 160, 100);
        assertShows(PDF_PAGE_2, pages(activity, 1).get(1));
        assertFalse(logged("Failed to render PdfAssetRenderer"));
        swipe(activity, 160, 400, 160, 100);
        assertTrue(waitFor(() -> logged("Failed to render PdfAssetRenderer"), 5000));
        assertEquals(0, colourAtCentre(pages(activity, 1).get(2)));
    }
}
