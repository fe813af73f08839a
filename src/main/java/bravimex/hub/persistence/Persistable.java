package bravimex.hub.persistence;

/**
 * Marker interface by which objects can identify themselves as
 * persistent data.
 */
public interface Persistable
{
}
