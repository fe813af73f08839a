package bravimex.hub.foliomodel;

/**
 * An overlay action to pause any playing media.
 */
final public class PauseOverlayAction extends OverlayAction
{
}
