package bravimex.hub.foliomodel;

/**
 * A type of {@link BaseOverlayAction} representing a single action which may have a target which is an overlay id or a publication asset URI.
 */
public abstract class OverlayAction extends BaseOverlayAction
{
    /**
     * One string holds both kinds of target, and nothing here tells them apart.
     */
    public String target;
}
