package bravimex.hub.foliomodel;

/**
 * A contract for elements which can contain collections of {@link BaseOverlayAction}s. The {@link BaseOverlayAction}s contained may either be {@link OverlayAction}s
 * or {@link OverlayActionGroup}s.
 */
public interface IOverlayActionContainer
{
}
