package bravimex.hub.foliomodel;

/**
 * An object representing an instruction to wait an amount of time before proceeding to the next {@link OverlayAction}.
 */
final public class SleepOverlayAction extends OverlayAction
{
    /**
     * The value is in milliseconds and stays zero unless set.
     */
    public int timeInMs = 0;
}
