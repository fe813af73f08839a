package bravimex.hub.foliomodel;

/**
 * An overlay action to change the state to the next or the previous state
 */
final public class NextStateOverlayAction extends OverlayAction
{
    public boolean isForwardDirection;
    public boolean stopAtEnd = false;
    
    /**
     * The direction is required at construction, while stopping at the end is opt-in.
     */
    public NextStateOverlayAction(final boolean isForwardDirection)
    {
        this.isForwardDirection = isForwardDirection;
    }
}
