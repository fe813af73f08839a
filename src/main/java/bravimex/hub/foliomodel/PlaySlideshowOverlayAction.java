package bravimex.hub.foliomodel;

/**
 * An overlay action to play a slideshow.
 */
final public class PlaySlideshowOverlayAction extends OverlayAction
{
    /**
     * Both the delay and the transition are in milliseconds, as the names state.
     */
    public int delayInMs = 2000;
    public boolean stopAtEnd = false;
    public boolean reverseDirection = false;
    public int stateTransitionDurationInMs = 0;
    public boolean toggle = false;
}
