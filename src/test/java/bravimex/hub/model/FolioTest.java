/*
 * Builds folios from hand-made descriptors through the injected FolioFactory and checks
 * compatibility, download and purchase rights, descriptor merging and persistence. descriptor()
 * gives a paid folio at server version 3. manifest() adds one unnamed section whose parts get
 * their index and priority from their ids. Tests that call restartApp() make the app read its
 * state again from storage, and they must then fetch LibraryModel and folios again through get().
 */
package bravimex.hub.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import bravimex.hub.AppTestBase;
import bravimex.hub.MainApplication;
import bravimex.hub.ViewerExceptionCode;
import bravimex.hub.foliomodel.SupportedOrientations;
import bravimex.hub.foliomodel.TargetDimension;
import bravimex.hub.library.model.LibraryModel;
import bravimex.hub.library.operation.FolioDownload;
import bravimex.hub.library.operation.OperationFactory;
import bravimex.hub.library.operation.OperationState;
import bravimex.hub.library.operation.exceptions.FolioDownloadException;
import bravimex.hub.model.vo.ArticleDescriptor;
import bravimex.hub.model.vo.DownloadPriority;
import bravimex.hub.model.vo.FolioDescriptor;
import bravimex.hub.model.vo.SectionDescriptor;
import bravimex.hub.signal.Signal;
import bravimex.hub.utils.Version;
import bravimex.hub.utils.concurrent.BackgroundExecutor;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/** Folio's rules that the library and the downloads rest on, and its storage. */
public class FolioTest extends AppTestBase {

    /** A folio made for a newer viewer is not compatible, and a download of it stops at once. */
    @Test
    public void folioIsCompatibleUpToTheViewerVersion() throws Exception {
        // A descriptor with no target viewer version at all counts as compatible.
        FolioDescriptor unversioned = descriptor("f1");
        assertTrue(folio(unversioned).isCompatible());
        FolioDescriptor current = descriptor("f2");
        // Equal to the viewer's own version is still compatible, so the bound is inclusive.
        current.targetViewerVersion = MainApplication.VIEWER_VERSION;
        assertTrue(folio(current).isCompatible());
        FolioDescriptor newer = descriptor("f3");
        // 32.5.7 is one patch above the viewer's 32.5.6. The folio is also made free, so the
        // version is what stops the download.
        newer.targetViewerVersion = new Version(32, 5, 7);
        newer.isFree = true;
        final Folio incompatible = folio(newer);
        assertFalse(incompatible.isCompatible());

        useWifi();
        final FolioDownload download = get(OperationFactory.class).createFolioDownload(incompatible);
        download.start(get(BackgroundExecutor.class));
        // The download runs on the background executor; this polls its state for up to 5000 ms
        // until it reads FAILED.
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return download.getState() == OperationState.FAILED;
            }
        }, 5000));
        // The cast relies on the failure's throwable being a FolioDownloadException carrying the
        // viewer error code.
        assertEquals(ViewerExceptionCode.APP_VERSION_NOT_SUPPORTED, ((FolioDownloadException) download.getThrowable()).getErrorCode());
        assertFalse(incompatible.isInstalled());
    }

    /**
     * Free, entitled and subscribed folios download; a store product the reader doesn't own is
     * bought instead, and the changes say so to the library.
     */
    @Test
    public void onlyFreeEntitledOrSubscribedFoliosDownload() throws Exception {
        FolioDescriptor free = descriptor("free");
        free.isFree = true;
        Folio freeFolio = folio(free);
        assertTrue(freeFolio.canDownload());
        assertFalse(freeFolio.canPurchase());

        Folio paid = folio(descriptor("paid"));
        // descriptor() sets a product id but isFree false and no entitlement, so the folio can be
        // bought but not downloaded.
        assertFalse(paid.canDownload());
        assertTrue(paid.canPurchase());
        FolioDescriptor noProduct = descriptor("noProduct");
        // With no product id there is nothing to buy, so canPurchase is false even though download
        // is not allowed either.
        noProduct.productId = null;
        assertFalse(folio(noProduct).canPurchase());

        // Records each dispatched change as "name=value", e.g. "canDownload=true", so the test
        // sees which derived flags the signal reported.
        final List<String> changed = new ArrayList<String>();
        Signal.Handler<List<PropertyChange<Folio>>> handler = new Signal.Handler<List<PropertyChange<Folio>>>() {
            @Override
            public void onDispatch(List<PropertyChange<Folio>> changes) {
                for (PropertyChange<Folio> change : changes) {
                    changed.add(change.getPropertyName() + "=" + change.getNewValue());
                }
            }
        };
        paid.getChangedSignal().add(handler);
        // This descriptor carries only the entitlement type and no id, and the update is still
        // accepted; a different id is refused further down.
        FolioDescriptor entitlement = new FolioDescriptor();
        entitlement.entitlementType = "receipt";
        // The folio's own modificationKey must be passed. The update returns true here, and the
        // handler receives both derived flags flipping.
        assertTrue(paid.updateWith(paid.modificationKey, entitlement));
        assertTrue(paid.canDownload());
        assertFalse(paid.canPurchase());
        assertTrue(changed.toString(), changed.contains("canDownload=true") && changed.contains("canPurchase=false"));

        // A stored subscription starting at epoch 0; restarting the app makes LibraryModel read it
        // back.
        Subscription subscription = new Subscription();
        subscription._productId = "bravimex.sample.subscription";
        subscription._startDate = new Date(0);
        Subscription.getDao().create(subscription);
        restartApp();
        // A plain paid descriptor, but the active subscription lets it download and removes the
        // purchase offer.
        Folio subscribed = folio(descriptor("subscribed"));
        assertTrue(get(LibraryModel.class).isCurrentlySubscribed());
        assertTrue(subscribed.canDownload());
        assertFalse(subscribed.canPurchase());
    }

    /**
     * Server descriptors change only what they give; a manifest brings the sections and parts in
     * line with its list; a descriptor of another folio is refused.
     */
    @Test
    public void updateWithAppliesDescriptorsAndTheManifest() throws Exception {
        Folio folio = folio(descriptor("f"));
        // The manifest lists story, cover and extra, in that order; extra has a null index.
        folio.updateWith(folio.modificationKey, manifest("f", "story", "cover", "extra"));

        // Every part names section "", so there is one section, found under the key "".
        assertEquals(1, folio.getSections().size());
        Section section = folio.getSections().get("");
        assertEquals(3, section.getCurrentServerVersion());
        assertEquals(3, section.getPartsMap().size());
        // All three parts land in both part maps, but only the two indexed ones become articles;
        // extra becomes an OtherFolioPart.
        assertEquals(3, folio.getPartsMap().size());
        assertTrue(folio.getPartsMap().get("extra") instanceof OtherFolioPart);
        assertEquals(2, folio.getArticles().size());
        // Articles are ordered by index, not by manifest order: cover has index 0 and comes first
        // although it was listed second.
        Article cover = folio.getArticles().get(0);
        assertEquals("cover", cover.getId());
        assertEquals(DownloadPriority.HIGH, cover.getDownloadPriority());
        assertEquals("md5-cover", cover.getMd5());
        assertEquals("story", folio.getArticles().get(1).getId());
        // 300 is three parts at a downloadSize of 100 each, so the non-article part counts toward
        // the size.
        assertEquals(300, folio.getDownloadSize());

        // A descriptor with only an id and a title leaves the folio number as "Sample" and, having
        // no part lists, leaves the parts at 3.
        FolioDescriptor metadata = new FolioDescriptor();
        metadata.id = "f";
        metadata.magazineTitle = "Renamed";
        assertTrue(folio.updateWith(folio.modificationKey, metadata));
        assertEquals("Renamed", folio.getMagazineTitle());
        assertEquals("Sample", folio.getFolioNumber());
        assertEquals(3, folio.getPartsMap().size());

        // A manifest listing only cover removes story and extra from the folio's maps and from the
        // section's.
        folio.updateWith(folio.modificationKey, manifest("f", "cover"));
        assertEquals(1, folio.getPartsMap().size());
        assertEquals(1, folio.getArticles().size());
        assertEquals(1, section.getPartsMap().size());

        // A descriptor for another id throws IllegalArgumentException and leaves the folio
        // unchanged, so the title is still "Renamed".
        try {
            folio.updateWith(folio.modificationKey, descriptor("other"));
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("Renamed", folio.getMagazineTitle());
        }
    }

    /** A folio with its sections and parts, stored, comes back the same in the next start of the app. */
    @Test
    public void folioRoundTripsThroughTheDatabase() throws Exception {
        FolioDescriptor descriptor = descriptor("stored");
        descriptor.targetViewerVersion = new Version(20, 0);
        descriptor.targetDimensions = TargetDimension.fromString("1024x768");
        descriptor.orientation = SupportedOrientations.PORTRAIT_ONLY;
        descriptor.date = new Date(1388534400000L);
        descriptor.price = "$0.99";
        descriptor.entitlementType = "receipt";
        Folio folio = folio(descriptor);
        folio.updateWith(folio.modificationKey, manifest("stored", "cover", "story"));
        // persist() stores the folio with its section and parts; the restart drops everything held
        // in memory.
        folio.persist();

        restartApp();
        LibraryModel library = get(LibraryModel.class);
        Folio loaded = library.getFolios().get("stored");
        // assertNotSame shows the loaded folio is a new object read from storage, not the one kept
        // in memory.
        assertNotSame(folio, loaded);
        assertEquals(folio.getLocalStorageId(), loaded.getLocalStorageId());
        assertEquals("Title", loaded.getMagazineTitle());
        assertEquals("Sample", loaded.getFolioNumber());
        assertEquals("bravimex.stored", loaded.getProductId());
        assertEquals("$0.99", loaded.getPrice());
        assertEquals("receipt", loaded.getEntitlementType());
        assertEquals(new Version(20, 0), loaded.getTargetViewerVersion());
        assertEquals(folio.getTargetDimensions().toString(), loaded.getTargetDimensions().toString());
        assertEquals(SupportedOrientations.PORTRAIT_ONLY, loaded.getSupportedOrientations());
        assertEquals(descriptor.date, loaded.getDate());
        assertEquals(3, loaded.getCurrentServerVersion());
        // canDownload comes back true because the stored entitlement type is "receipt".
        assertTrue(loaded.canDownload());
        // A folio loaded from storage has no operation in progress.
        assertNull(loaded.getCurrentStateChangingOperation());

        assertEquals(1, loaded.getSections().size());
        assertEquals(2, loaded.getArticles().size());
        Article cover = loaded.getArticles().get(0);
        assertEquals("cover", cover.getId());
        // Indices 0 and 1 from the manifest are restored along with the article order.
        assertEquals(0, cover.getIndex());
        assertEquals("md5-cover", cover.getMd5());
        assertEquals(DownloadPriority.HIGH, cover.getDownloadPriority());
        assertEquals(100, cover.getDownloadSize());
        // The loaded article points back to the loaded folio and to its "" section.
        assertEquals(loaded, cover.getFolio());
        assertEquals(loaded.getSections().get(""), cover.getSection());
        assertEquals(1, loaded.getArticles().get(1).getIndex());
    }

    // ------------------------------------------------------------------

    private static Folio folio(FolioDescriptor descriptor) {
        return get(FolioFactory.class).createFolio(descriptor);
    }

    /** What the library list gives for a paid folio. */
    private static FolioDescriptor descriptor(String id) {
        FolioDescriptor descriptor = new FolioDescriptor();
        descriptor.id = id;
        descriptor.magazineTitle = "Title";
        descriptor.folioNumber = "Sample";
        descriptor.productId = "bravimex." + id;
        descriptor.isFree = false;
        descriptor.serverVersion = 3;
        return descriptor;
    }

    /** A manifest listing the given parts; "extra" has no index, so it is no article. */
    private static FolioDescriptor manifest(String id, String... parts) {
        FolioDescriptor manifest = new FolioDescriptor();
        manifest.id = id;
        manifest.serverVersion = 3;
        SectionDescriptor section = new SectionDescriptor();
        section.name = "";
        section.serverVersion = 3;
        manifest.sectionDescriptors.add(section);
        for (String part : parts) {
            ArticleDescriptor article = new ArticleDescriptor();
            article.id = part;
            // cover gets index 0 and story index 1; any other id gets null and so is not an
            // article.
            article.index = part.equals("cover") ? Integer.valueOf(0) : part.equals("story") ? Integer.valueOf(1) : null;
            article.section = "";
            article.serverVersion = 3;
            article.downloadSize = 100L;
            article.md5 = "md5-" + part;
            // Only cover is HIGH priority, so the priority assertions tell the two articles apart.
            article.downloadPriority = part.equals("cover") ? DownloadPriority.HIGH : DownloadPriority.MEDIUM;
            manifest.articleDescriptors.add(article);
        }
        return manifest;
    }
}
