package bravimex.hub.foliomodel;

/**
 * A contract for elements which can form the basis of data bindings. The data bindings may either be {@link MatchOverlayBinding}s or {@link OnEventOverlayBinding}s.
 */
public interface IOverlayBinding
{
}
