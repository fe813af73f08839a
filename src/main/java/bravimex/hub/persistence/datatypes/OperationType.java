/*
 * Stores an Operation field in an ORMLite string column as the operation's id. On read it resolves
 * the id by querying four operation DAOs in a fixed order and returns the first match, or null if
 * none matches. Only operations that implement Persistable are written by id, and every other
 * value writes a null column. All callers share one instance through getSingleton. Default values
 * are rejected, and the type is neither comparable nor usable as an id column.
 */
package bravimex.hub.persistence.datatypes;

import bravimex.hub.library.operation.FolioDownload;
import bravimex.hub.library.operation.FolioUpdate;
import bravimex.hub.library.operation.Operation;
import bravimex.hub.library.operation.SectionDownload;
import bravimex.hub.library.operation.SectionUpdate;
import bravimex.hub.persistence.Persistable;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;

import java.lang.reflect.Field;
import java.sql.SQLException;

/**
 * Implements the ORMLite {@code DataType} interface for the {@code Operation}
 * class. Resolves the type of an {@code Operation} based on an ID value.
 */
public class OperationType extends BaseDataType
{

    /**
     * Shared instance returned by getSingleton; the private constructor prevents more from being
     * made.
     */
    private static final OperationType _singleton = new OperationType();

    private static final String[] _associatedClassNames = new String[] { "bravimex.hub.utils.operation.Operation" };

    private OperationType()
    {
        // Values are written as SqlType.STRING, and the empty array passes no classes to the base
        // type.
        super(SqlType.STRING, new Class<?>[] {});
    }

    /**
     * Lets subclasses supply their own SqlType and class list.
     */
    protected OperationType( SqlType sqlType, Class<?>[] classes )
    {
        super(sqlType, classes);
    }

    public static OperationType getSingleton()
    {
        return _singleton;
    }

    @Override
    public String[] getAssociatedClassNames()
    {
        return _associatedClassNames;
    }

    @Override
    public Object sqlArgToJava( FieldType fieldType, Object sqlArg, int columnPos ) throws SQLException
    {
        // The id comes as a String from resultToSqlArg.
        String id = (String)sqlArg;
        
        // Unknown ids resolve to null rather than failing
        Operation operation = SectionDownload.getDao().queryForId(id);
        // Lookup order is SectionDownload, SectionUpdate, FolioDownload, then FolioUpdate, and the
        // first hit wins. An id found only in FolioUpdate therefore costs four queries, and an id
        // present in two tables resolves to the earlier one.
        if( operation == null )
        {
            operation = SectionUpdate.getDao().queryForId(id);            
            if( operation == null )
            {
                operation = FolioDownload.getDao().queryForId(id);
                if( operation == null )
                {
                    operation = FolioUpdate.getDao().queryForId(id);
                }
            }
        }
        return operation;
    }

    @Override
    public Object javaToSqlArg( FieldType fieldType, Object javaObject ) throws SQLException
    {
        try
        {
            Operation operation = (Operation)javaObject;
            // instanceof is false for null, so both null and non-Persistable operations store a
            // null column. A value that is not an Operation fails the cast and is wrapped below.
            return ( operation instanceof Persistable ? operation.getId() : null );
        }
        catch( Exception e )
        {
            throw SqlExceptionUtil.create( "Could not serialize Operation: " + javaObject, e );
        }
    }

    @Override
    public Object parseDefaultString( FieldType fieldType, String defaultStr ) throws SQLException
    {
        // Any default string declared for an Operation column fails here.
        throw new SQLException("Default values for Operation types are not supported");
    }

    @Override
    public Object resultToSqlArg( FieldType fieldType, DatabaseResults results, int columnPos ) throws SQLException
    {
        // Returns the stored id text unchanged for sqlArgToJava to resolve.
        return results.getString(columnPos);
    }

    @Override
    public boolean isValidForField( Field field )
    {
        // Accepts fields whose declared type is Operation or a subtype.
        return Operation.class.isAssignableFrom(field.getType());
    }

    @Override
    public boolean isComparable()
    {
        // Declares Operation columns as not comparable.
        return false;
    }

    @Override
    public boolean isAppropriateId()
    {
        // An Operation column cannot be used as a table's id.
        return false;
    }

    @Override
    public Class<?> getPrimaryClass()
    {
        return Operation.class;
    }
}
