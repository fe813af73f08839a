/*
 * Adds local install state (installed flag, installed version, storage id) to a section
 * descriptor, all null until set.
 */
package bravimex.hub.model.vo;

public class SectionInstallationDescriptor extends SectionDescriptor {
    /* ********** Section local install information. ********** */

    public Boolean isInstalled       = null;
    public Integer installedVersion  = null;
    public String  localStorageId    = null;
}
