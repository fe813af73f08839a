package bravimex.hub.foliomodel;

/**
 * An overlay action to reset all overlays.
 */
final public class ResetOverlayAction extends OverlayAction
{
}
