/*
 * Checks FolioXmlReader.readArticleFolioXml against real and broken input. The first test parses
 * the Folio.xml of every part folder of every folio in the stub server's data, with that folder as
 * base. Each descriptor must be portrait only and vertical, with one portrait page whose raster
 * tile points at the part's page.png at 768 by 1024, and thumbnails of the same file. The second
 * test feeds short XML strings and requires each one to end in FolioReaderException.
 */
package bravimex.hub.foliomodel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import bravimex.hub.AppTestBase;
import bravimex.hub.foliomodel.LayoutType;
import bravimex.hub.foliomodel.RasterAsset;
import bravimex.hub.foliomodel.SupportedOrientations;
import bravimex.hub.foliomodel.Tile;
import bravimex.hub.model.vo.ArticleDescriptor;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;

/** The article Folio.xml of the parts the server holds, and files the reader must refuse. */
public class FolioXmlReaderTest extends AppTestBase {

    @Test
    public void readsTheServersSampleArticles() throws Exception {
        int read = 0;
        // listFiles gives null when the folder is missing, so the test must run from the directory
        // that holds stubs.
        for (File folio : new File("stubs/data/folios").listFiles()) {
            for (File part : new File(folio, "parts").listFiles()) {
                ArticleDescriptor article = get(FolioXmlReader.class).readArticleFolioXml(
                        new FileInputStream(new File(part, "Folio.xml")), part, false);
                // The descriptor's id comes out equal to the part folder's name.
                assertEquals(part.getName(), article.id);
                assertFalse(article.title.isEmpty());
                assertEquals(SupportedOrientations.PORTRAIT_ONLY, article.orientations);
                assertEquals(LayoutType.VERTICAL, article.portraitLayoutPolicy);
                assertEquals(1, (int) article.portraitPages);
                assertEquals(0, (int) article.landscapePages);
                Tile page = article.portraitTiles.get(0);
                assertTrue(page.content instanceof RasterAsset);
                // Both sides are made absolute, so the part's relative path and the asset URI's
                // path compare equal.
                assertEquals(new File(part, "page.png").getAbsolutePath(), new File(page.content.uri.getPath()).getAbsolutePath());
                assertEquals(768, page.bounds.width());
                assertEquals(1024, page.bounds.height());
                assertEquals(page.content.uri, page.browseThumbnail.uri);
                assertTrue(article.tocThumbnail.endsWith("page.png"));
                read++;
            }
        }
        // Exactly four parts must be read; the count also keeps an empty data folder from passing
        // unnoticed.
        assertEquals(4, read);
    }

    @Test
    public void malformedFilesAreRefused() throws Exception {
        String[] files = {
            "<folio><contentStack id=\"a\">",
            "<folio orientation=\"portrait\"></folio>",
            "<folio><contentStack id=\"a\"><content orientation=\"portrait\"><asset><content type=\"raster\"/></asset></content></contentStack></folio>",
            "<folio><contentStack id=\"a\" layout=\"diagonal\"/></folio>",
        };
        // Each string must be refused; if the reader returns normally, fail reports the XML that
        // got through.
        for (String xml : files) {
            try {
                get(FolioXmlReader.class).readArticleFolioXml(new ByteArrayInputStream(xml.getBytes("UTF-8")), new File("a"), false);
                fail(xml);
            } catch (FolioReaderException expected) {
                // refused
            }
        }
    }
}
