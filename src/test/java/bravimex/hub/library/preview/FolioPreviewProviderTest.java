package bravimex.hub.library.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import bravimex.hub.AppTestBase;
import bravimex.hub.foliomodel.Dimension;
import bravimex.hub.image.RefCountedBitmap;
import bravimex.hub.library.model.LibraryModel;
import bravimex.hub.model.Folio;
import bravimex.hub.model.Orientation;
import bravimex.stub.server.LocalServer;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Where a cover's preview comes from (memory, disk or the server) and what gets kept. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FolioPreviewProviderTest extends AppTestBase {

    private static final int WIDTH = 120;

    /** The free and the paid sample folio, as a library refresh brings them. */
    private static Folio[] library() throws Exception {
        useWifi();
        final LibraryModel model = get(LibraryModel.class);
        model.update();
        assertTrue(waitFor(() -> model.getFolios().size() == 2 && model.getCurrentStateChangingOperation() == null, 10000));
        return new Folio[] { model.getFolios().get("sample-free"), model.getFolios().get("sample-paid") };
    }

    /** A cover's request, as CoverView makes it; the answer or null. */
    private static RefCountedBitmap request(FolioPreviewProvider provider, Folio folio) throws Exception {
        FolioPreviewProvider.RequestFuture future = provider.getPreviewFuture(
            new PreviewDescriptor(folio, Orientation.PORTRAIT, new Dimension(WIDTH, 0)),
            new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.IN_VIEW).generate());
        provider.submit(future);
        return future.get(10, TimeUnit.SECONDS);
    }

    /** A miss everywhere fetches from the server at the cover's width; a folio kept in memory is served from there. */
    @Test
    public void missFetchesFromServerThenMemoryServesIt() throws Exception {
        Folio[] folios = library();
        final FolioPreviewProvider provider = get(FolioPreviewProvider.class);
        provider.setPortraitWidthToCache(WIDTH);
        provider.setFoliosToCacheInMemory(new ArrayList<Folio>(Arrays.asList(folios[0])));

        RefCountedBitmap fetched = request(provider, folios[0]);
        assertEquals(WIDTH, fetched.getBitmap().getWidth());
        assertEquals(WIDTH * 64 / 48, fetched.getBitmap().getHeight());

        LocalServer.stop();
        assertTrue(waitFor(() -> request(provider, folios[0]) != null, 5000));
        assertSame(fetched, request(provider, folios[0]));
        assertNull(request(provider, folios[1]));
    }

    /** Prefetching stores the listed folios' previews on disk, where the next start's provider finds them. */
    @Test
    public void prefetchKeepsPreviewsOnDiskForTheNextStart() throws Exception {
        final Folio[] folios = library();
        FolioPreviewProvider provider = get(FolioPreviewProvider.class);
        provider.setPortraitWidthToCache(WIDTH);
        provider.setFoliosToCacheOnDisk(new ArrayList<Folio>(Arrays.asList(folios)));
        provider.setHighPriorityPrefetchingOrientation(Orientation.PORTRAIT);

        final PreviewCache disk = get(FolioPreviewProviderDependencyFactory.class).createDiskCache();
        assertTrue(waitFor(() -> disk.getPreview(new PreviewDescriptor(folios[0], Orientation.PORTRAIT, new Dimension(WIDTH, 0))) != null
            && disk.getPreview(new PreviewDescriptor(folios[1], Orientation.PORTRAIT, new Dimension(WIDTH, 0))) != null, 10000));

        LocalServer.stop();
        restartApp();
        RefCountedBitmap fromDisk = request(get(FolioPreviewProvider.class), get(LibraryModel.class).getFolios().get("sample-paid"));
        assertNotNull(fromDisk);
        assertEquals(WIDTH, fromDisk.getBitmap().getWidth());
    }
}
