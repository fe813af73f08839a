/*
 * Downloads a sample folio, breaks one article by deleting its manifest file, and starts a parse
 * of that article. It then polls the events recorded by the local stub server until one carrying
 * the article-error code appears. The assertions read fields out of that single recorded event
 * text.
 */
package bravimex.hub.logging;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import bravimex.hub.AppTestBase;
import bravimex.hub.library.operation.OperationFactory;
import bravimex.hub.model.Article;
import bravimex.hub.model.Folio;
import bravimex.hub.utils.concurrent.BackgroundExecutor;

import bravimex.stub.server.LocalServer;

import org.junit.Test;

import java.io.File;
import java.util.concurrent.Callable;

/** Client events, built by the code that meets an error, reach the logging server. */
public class LoggingServiceTest extends AppTestBase {

    /**
     * Walks the recorded "clientEvent" requests in order and returns the first that carries the
     * article-error code, or null while none has arrived.
     */
    private static String articleError() {
        for (String event : LocalServer.recorded("clientEvent")) {
            if (event.contains("code=ViewerArticleError")) {
                return event;
            }
        }
        return null;
    }

    /** An article whose manifest is gone is reported, with the folio, the article and the reason. */
    @Test
    public void articleWithoutManifestIsReportedToTheLoggingServer() throws Exception {
        Folio folio = downloadFolio("sample-free");
        Article story = folio.getArticles().get(1);
        // Asserting on delete proves the file existed, so the failure that follows comes from the
        // missing manifest.
        assertTrue(new File(story.getRoot(), "Folio.xml").delete());

        get(OperationFactory.class).createArticleParse(story, false).start(get(BackgroundExecutor.class));
        // The wait's result is not asserted; if 10000 ms pass with no event, assertNotNull below
        // is what fails.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return articleError() != null;
            }
        }, 10000);

        String event = articleError();
        assertNotNull(event);
        assertTrue(event, event.contains("issueId=sample-free"));
        assertTrue(event, event.contains("errorType=missingData"));
        assertTrue(event, event.contains("articleId=" + story.getId()));
        assertTrue(event, event.contains("underlayingReason=CannotLoadArticle"));
        assertTrue(event, event.contains("accountId=sample"));
        assertTrue(event, event.contains("clientOs="));
    }
}
