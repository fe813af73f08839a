/*
 * Stores a FolioPart field in an ORMLite string column as the part's local storage id. On read it
 * turns the id back into an object by querying the Article DAO first and then the OtherFolioPart
 * DAO. All callers share one instance through getSingleton. Default values are rejected, and the
 * type cannot serve as an id column.
 */
package bravimex.hub.persistence.datatypes;

import bravimex.hub.model.Article;
import bravimex.hub.model.FolioPart;
import bravimex.hub.model.OtherFolioPart;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;

import java.lang.reflect.Field;
import java.sql.SQLException;

/**
 * Implements the ORMLite {@code DataType} interface for the {@code FolioPart}
 * class. A {@code FolioPart} is stored by its local storage id and resolved
 * back by looking the id up in the {@code Article} and then the
 * {@code OtherFolioPart} tables.
 */
public class FolioPartType extends BaseDataType
{

    /**
     * Shared instance handed out by getSingleton; the private constructor keeps other code from
     * making more.
     */
    private static final FolioPartType _singleton = new FolioPartType();

    private static final String[] _associatedClassNames = new String[] { "bravimex.hub.model.FolioPart" };

    private FolioPartType()
    {
        // Values go to the database as SqlType.STRING, and the empty array passes no classes to
        // the base type.
        super(SqlType.STRING, new Class<?>[] {});
    }

    /**
     * Lets subclasses pick a different SqlType and class list.
     */
    protected FolioPartType( SqlType sqlType, Class<?>[] classes )
    {
        super(sqlType, classes);
    }

    public static FolioPartType getSingleton()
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
        // The column value arrives as the String that resultToSqlArg read, so this cast expects
        // text.
        String id = (String)sqlArg;
        
        // Article is queried first, and OtherFolioPart only after a miss, so an id present in both
        // tables resolves to the Article.
        FolioPart part = Article.getDao().queryForId(id);
        if( part == null )
        {
            part = OtherFolioPart.getDao().queryForId(id);            
            if( part == null )
            {
                // An id found in neither table fails the whole read instead of leaving the field
                // null.
                throw new SQLException("Could not find FolioPart for id: " + id);
            }
        }
        return part;
    }

    @Override
    public Object javaToSqlArg( FieldType fieldType, Object javaObject ) throws SQLException
    {
        try
        {
            // A null part writes a null column. A non-FolioPart value fails the cast, and that
            // failure is wrapped in an SQLException below.
            FolioPart part = (FolioPart)javaObject;
            return ( part == null ? null : part.getLocalStorageId() );
        }
        catch( Exception e )
        {
            throw SqlExceptionUtil.create( "Could not serialize FolioPart: " + javaObject, e );
        }
    }

    @Override
    public Object parseDefaultString( FieldType fieldType, String defaultStr ) throws SQLException
    {
        // Any default string on a FolioPart column fails at this point.
        throw new SQLException("Default values for FolioPart types are not supported");
    }

    @Override
    public Object resultToSqlArg( FieldType fieldType, DatabaseResults results, int columnPos ) throws SQLException
    {
        // Hands the raw id string to sqlArgToJava.
        return results.getString(columnPos);
    }

    @Override
    public boolean isValidForField( Field field )
    {
        // Accepts fields declared as FolioPart or any subtype of it.
        return FolioPart.class.isAssignableFrom(field.getType());
    }

    @Override
    public boolean isComparable()
    {
        return true;
    }

    @Override
    public boolean isAppropriateId()
    {
        // Returning false stops a FolioPart column from acting as a table's id.
        return false;
    }

    @Override
    public Class<?> getPrimaryClass()
    {
        return FolioPart.class;
    }
}
