package bravimex.hub.foliomodel;

/**
 * An overlay action to start any media overlay.
 */
final public class StartOverlayAction extends OverlayAction
{
    /**
     * This is off by default, as in NextStateOverlayAction and PlaySlideshowOverlayAction.
     */
    public boolean stopAtEnd = false;
}
