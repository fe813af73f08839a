package bravimex.hub.foliomodel;

/**
 * An overlay action to change the state of the contextual multi-state container
 */
final public class ChangeStateOverlayAction extends OverlayAction
{
    /**
     * The state is plain text, and nothing here checks that a matching state exists.
     */
    public String state;
}
