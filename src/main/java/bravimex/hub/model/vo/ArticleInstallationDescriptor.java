/*
 * Extends the article descriptor with its local install state: an installed flag, the installed
 * version and a storage id.
 */
package bravimex.hub.model.vo;

public class ArticleInstallationDescriptor extends ArticleDescriptor {

    /* ********** Article local install information. ********** */

    public Boolean isInstalled          = null;
    public Integer installedVersion     = null;
    public String  localStorageId       = null;
}
