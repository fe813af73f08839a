package bravimex.hub.foliomodel;

/**
 * An overlay action to stop any playing media.
 */
final public class StopOverlayAction extends OverlayAction
{
}
