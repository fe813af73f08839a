package bravimex.hub.distribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import bravimex.hub.AccountTestBase;
import bravimex.hub.library.model.LibraryModel;
import bravimex.hub.model.Article;
import bravimex.hub.model.Folio;
import bravimex.hub.model.FolioFactory;
import bravimex.hub.model.vo.ArticleDescriptor;
import bravimex.hub.model.vo.FolioDescriptor;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Issue 5: the manifest and the parts that DistributionService fetches for a folio of the library. */
public class DistributionServiceTest extends AccountTestBase {

    /** Each part of the manifest is served as a zip of the server's part folder, with the manifest's size and md5. */
    @Test
    public void manifestAndPartsAreWhatTheServerHolds() throws Exception {
        LibraryModel model = model();
        assertCompletes(model.update());
        DistributionService distribution = get(DistributionService.class);
        Folio free = model.getFolios().get("sample-free");

        FolioDescriptor manifest = distribution.retrieveManifest(free);
        List<String> ids = new ArrayList<String>();
        long total = 0;
        for (ArticleDescriptor part : manifest.articleDescriptors) {
            ids.add(part.index + ":" + part.id);
            byte[] zip = fetch(distribution.getPartDownloadURL(article(part, free)));
            assertEquals(part.downloadSize.longValue(), zip.length);
            assertEquals(part.md5, String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(zip))));
            assertEquals(new TreeSet<String>(Arrays.asList(new File("stubs/data/folios/sample-free/parts/" + part.id).list())), entries(zip));
            total += zip.length;
        }
        assertEquals(Arrays.asList("0:cover", "1:story"), ids);
        assertEquals(total, manifest.downloadSize.longValue());
    }

    /** A paid folio's parts and download verification are refused until the user is entitled to it. */
    @Test
    public void paidPartsNeedTheEntitlement() throws Exception {
        LibraryModel model = model();
        assertCompletes(model.update());
        DistributionService distribution = get(DistributionService.class);
        Folio paid = model.getFolios().get("sample-paid");
        Article part = article(distribution.retrieveManifest(paid).articleDescriptors.get(0), paid);

        assertNull(distribution.verifyEntitlement(paid));
        assertEquals(HttpURLConnection.HTTP_FORBIDDEN, status(distribution.getPartDownloadURL(part)));

        assertCompletes(model.signIn("reader@example.com", "secret"));
        EntitlementVerificationResponse verification = distribution.verifyEntitlement(paid);
        assertNotNull(verification.downloadCompleteNonce);
        assertEquals("sample-paid", verification.folioDescriptor.id);
        assertEquals(HttpURLConnection.HTTP_OK, status(distribution.getPartDownloadURL(part)));
        assertTrue(distribution.sendDownloadComplete(paid, verification.downloadCompleteNonce));
        assertFalse(distribution.sendDownloadComplete(paid, verification.downloadCompleteNonce));
    }

    /** The part as the app makes it from the manifest. */
    private static Article article(ArticleDescriptor descriptor, Folio folio) {
        return get(FolioFactory.class).createArticle(descriptor, folio);
    }

    private static int status(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] fetch(String url) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new URL(url).openStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0;) {
                bytes.write(buffer, 0, n);
            }
        }
        return bytes.toByteArray();
    }

    private static TreeSet<String> entries(byte[] zip) throws Exception {
        TreeSet<String> names = new TreeSet<String>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                names.add(entry.getName());
            }
        }
        return names;
    }
}
