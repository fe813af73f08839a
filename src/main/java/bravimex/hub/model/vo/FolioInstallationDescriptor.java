/*
 * Adds local install state to a folio descriptor, plus article and section install lists that
 * start empty rather than null.
 */
package bravimex.hub.model.vo;

import java.util.ArrayList;
import java.util.List;

public class FolioInstallationDescriptor extends FolioDescriptor {

    /* ********** Folio local install information. ********** */

    public Boolean isInstalled       = null;
    public Integer installedVersion  = null;
    public String  localStorageId    = null;

    /**
     * Kept apart from the inherited articleDescriptors list; nothing here links entries between
     * the two.
     */
    public List<ArticleInstallationDescriptor> articleInstallationDescriptors = new ArrayList<ArticleInstallationDescriptor>();

    public List<SectionInstallationDescriptor> sectionInstallationDescriptors = new ArrayList<SectionInstallationDescriptor>();

}
