/*
 * Looks up one stored object by its string id; PersistenceUtils treats a null result as a missing
 * item.
 */
package bravimex.hub.library.operation;

import java.sql.SQLException;

public interface Queryable<T>
{
    public T queryForId(String id) throws SQLException;
}
