import bravimex.hub.library.operation.FolioArchive;
import bravimex.hub.library.operation.FolioDownload;
import bravimex.hub.library.operation.FolioUpdate;
import bravimex.hub.library.operation.SectionDownload;
import bravimex.hub.library.operation.SectionUpdate;
import bravimex.hub.library.preview.FolioPreviewRecord;
import bravimex.hub.model.Article;
import bravimex.hub.model.Folio;
import bravimex.hub.model.OtherFolioPart;
import bravimex.hub.model.Section;
import bravimex.hub.model.Subscription;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

/**
 * Database configuration utility for extracting and saving the required ORMLite annotated classes to a data
 * configuration file.
 */
public class ViewerDatabaseConfigUtil extends OrmLiteConfigUtil
{
    /**
     * The database classes whose field mappings are written to the configuration file.
     */
    private static final Class<?>[] CLASSES = new Class[] {
        FolioPreviewRecord.class,
        Folio.class,
        Article.class,
        Section.class,
        OtherFolioPart.class,
        SectionDownload.class,
        FolioDownload.class,
        FolioUpdate.class,
        FolioArchive.class,
        SectionUpdate.class,
        Subscription.class,
    };

    /**
     * Run as a standalone Java program, not inside the app. It writes the ORMLite field
     * configuration for every class listed in CLASSES.
     */
    public static void main(String[] args) throws Exception
    {
        // A persisted class that is left out of CLASSES gets no entry in the generated file, so
        // add new ORMLite-annotated model classes above.
        writeConfigFile("ormlite_config.txt", CLASSES);
    }
}
