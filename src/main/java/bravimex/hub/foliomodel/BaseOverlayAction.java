package bravimex.hub.foliomodel;

/**
 * The base class for overlay actions. A {@link IOverlayActionContainer} contains zero or more {@link BaseOverlayAction}s.
 */
public abstract class BaseOverlayAction
{
    /**
     * Every action, whether single or grouped, carries a loop count that defaults to one.
     */
    public int loopCount = 1;
}
