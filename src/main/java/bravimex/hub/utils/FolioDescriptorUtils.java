/*
 * Answers questions about a folio descriptor: which orientations all its articles share, whether
 * the library model holds a viewable folio for its id, and whether it names a stage subpath. Only
 * isViewable uses the injected LibraryModel.
 */
package bravimex.hub.utils;

import bravimex.hub.foliomodel.SupportedOrientations;
import bravimex.hub.library.model.LibraryModel;
import bravimex.hub.model.Folio;
import bravimex.hub.model.vo.ArticleDescriptor;
import bravimex.hub.model.vo.FolioDescriptor;

import com.google.common.base.Strings;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioDescriptorUtils {
    @Inject LibraryModel _libraryModel;

    @Inject
    public FolioDescriptorUtils() {}

    /**
     * Evaluate the orientations supported in common by all articles of the folio.
     * Stops as soon as no orientation is supported in common.
     */
    public SupportedOrientations evaluateSupportedOrientations(final FolioDescriptor folioDescriptor)
    {
        SupportedOrientations commonSupportedOrientations = null;
        // Stays null when the folio has no articles.
        if (!folioDescriptor.articleDescriptors.isEmpty())
        {
            // Seeds the result with the first article's orientations; the loop then visits that
            // article again.
            commonSupportedOrientations = folioDescriptor.articleDescriptors.get(0).orientations;
            for (ArticleDescriptor descriptor : folioDescriptor.articleDescriptors)
            {
                // Articles with null orientations are skipped instead of narrowing the result.
                if (descriptor.orientations != null)
                {
                    commonSupportedOrientations =
                        SupportedOrientations.lowestCommonSupportedOrientation(
                            commonSupportedOrientations,
                            descriptor.orientations);
                    // Returns NONE at once without looking at the remaining articles.
                    if (commonSupportedOrientations == SupportedOrientations.NONE)
                        break;
                }
            }
        }
        return commonSupportedOrientations;
    }

    public boolean isViewable(FolioDescriptor folioDescriptor) {
        Folio folio = _libraryModel.getFolios().get(folioDescriptor.id);

        // An id the library model does not know counts as not viewable.
        return folio == null ? false : folio.isViewable();
    }

    public boolean isStage(FolioDescriptor folioDescriptor) {
        // A null or empty subpath is not a stage; any other value is.
        return !Strings.isNullOrEmpty(folioDescriptor.subpath);
    }
}
