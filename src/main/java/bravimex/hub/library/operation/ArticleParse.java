/*
 * Loads an article's content as a background operation. It opens the `Folio.xml` file under the
 * article's root folder and parses it into an `ArticleDescriptor` according to the binding
 * direction. It then applies the result to the article using the operation's key. A missing file
 * or a parse failure is sent as a client event, written to the error log and rethrown, so the
 * operation ends with that error; other exceptions pass through unlogged.
 */
package bravimex.hub.library.operation;

import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.foliomodel.parser.FolioReaderException;
import bravimex.hub.foliomodel.parser.FolioXmlReader;
import bravimex.hub.logging.LoggingService;
import bravimex.hub.model.Article;
import bravimex.hub.model.vo.ArticleDescriptor;
import bravimex.hub.persistence.PersistenceManager;
import bravimex.hub.utils.FileUtils;
import bravimex.hub.utils.factories.StreamFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URISyntaxException;

import javax.inject.Inject;

public class ArticleParse extends Operation<Void> {
    private Article _article;
    @Inject
    FolioXmlReader _folioXmlReader;
    @Inject
    StreamFactory _streamFactory;
    @Inject
    FileUtils _fileUtils;
    @Inject
    LoggingService _loggingService;
    @Inject
    PersistenceManager _persistenceManager;

    /**
     * Passed straight to the XML reader with every parse.
     */
    boolean _isRightBinding = false;

    public ArticleParse(Article article, boolean isRightBinding) {
        super(true);
        _article = article;
        _isRightBinding = isRightBinding;
        setOwner(article);

    }

    @Override
    public void doWork() throws FileNotFoundException, URISyntaxException, FolioReaderException, Throwable {
        try {
            File articleRoot = _article.getRoot();
            // The path is the root's absolute path, then the platform separator, then "Folio.xml".
            File articleXml = _fileUtils.createFile(articleRoot.getAbsolutePath() + File.separatorChar
                    + "Folio.xml");
            InputStream stream = _streamFactory.createFileInputStream(articleXml);
            ArticleDescriptor articleDescriptor = _folioXmlReader.readArticleFolioXml(stream, articleRoot, _isRightBinding);
            // `_key` is inherited from `Operation`, and the article is updated only after a
            // successful parse.
            _article.updateWith(_key, articleDescriptor);
        } catch (FileNotFoundException e) {
            // Reported as missing data, with the issue and article ids attached so the failure can
            // be traced.
            _loggingService.createLogBuilder().setIssueId(_article.getFolio().getId())
                    .setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
                    .setClientEventErrorType(LoggingService.ClientEventErrorType.MISSING_DATA)
                    .setArticleId(_article.getId()).setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.CANNOT_LOAD_ARTICLE).send();

            DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e, "Article manifest was not found %s", new Object[]{null});
            // Rethrown so the operation records the failure instead of finishing normally.
            throw e;
        } catch (FolioReaderException e) {
            // The `XML_PARSE` error type tells a malformed manifest apart from the `MISSING_DATA`
            // case above.
            _loggingService.createLogBuilder().setIssueId(_article.getFolio().getId())
                    .setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
                    .setClientEventErrorType(LoggingService.ClientEventErrorType.XML_PARSE)
                    .setArticleId(_article.getId()).setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.CANNOT_LOAD_ARTICLE).send();

            DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e, "Exception thrown while reading folio.");
            throw e;
        }
    }
}
