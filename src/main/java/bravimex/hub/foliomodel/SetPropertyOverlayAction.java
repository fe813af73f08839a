package bravimex.hub.foliomodel;

/**
 * An overlay action to set a property value
 */
final public class SetPropertyOverlayAction extends OverlayAction
{
    /**
     * Name and value are both free text, and nothing here checks or parses them.
     */
    public String propertyName;
    public String propertyValue;
}
