/*
 * Describes a section by its name and server version, both null until assigned.
 */
package bravimex.hub.model.vo;

import java.io.Serializable;

public class SectionDescriptor implements Serializable {

    /* ********** Abstract content properties. ********** */

    public String  name          = null;
    public Integer serverVersion = null;
}
