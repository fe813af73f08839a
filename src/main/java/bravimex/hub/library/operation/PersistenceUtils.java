/*
 * Converts collections and maps of content to Base64 text, and reads them back from an object
 * stream. The writers store only each item's local storage id, after a count and, for maps, the
 * key. The matching readers look each id up again through a Queryable, then log and drop any id
 * that yields null. Single objects are instead written whole with Java serialization. Reader and
 * writer must agree on the layout, including the order of the counts, keys and ids.
 */
package bravimex.hub.library.operation;

import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.model.Content;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Collection of methods to serialize and deserialize persisted objects
 */
@Singleton
public class PersistenceUtils {
    
    @Inject
    public PersistenceUtils()
    {}
    
    /**
     * Reads one count and then that many ids. writeObjectCollectionsForPersistence writes one
     * count-and-ids block per collection with no outer count, so call this once per collection, in
     * the order they were written. Because of the drops, destination can end up with fewer items
     * than the count.
     */
    public <T> void readPersistedObjectCollection(ObjectInputStream ois, Collection<T> destination, Queryable<T> database) throws IOException, SQLException
    {
        int size = ois.readInt();
        for (int i = 0; i < size; i++)
        {
            String id = ois.readUTF();
            T obj = database.queryForId(id);
            if (obj != null)
            {
                destination.add(obj);
            }
            else
            {
                DpsLog.e(DpsLogCategory.DATABASE, "Unable to find FolioPart: " + id);
            }
        }
    }
    
    /**
     * For each collection in turn, writes its size and then each item's local storage id. Any
     * IOException is logged and the method returns null, so callers must handle a null result.
     */
    public String writeObjectCollectionsForPersistence(Iterable<? extends Collection<? extends Content<?>>> objects) throws IOException
    {
        ByteArrayOutputStream byteStream = null;
        String result = null;
        try
        {
            byteStream = new ByteArrayOutputStream();
            ObjectOutputStream objectStream = new ObjectOutputStream(byteStream);
            for (Collection<? extends Content<?>> collection : objects)
            {
                // The size and the ids are read while holding the collection's monitor. Code that
                // also synchronizes on the collection while changing it therefore cannot make the
                // written count disagree with the ids.
                synchronized (collection)
                {
                    objectStream.writeInt(collection.size());
                    for (Content<?> o : collection)
                    {
                        objectStream.writeUTF(o.getLocalStorageId());
                    }
                }
            }
            // Closing the object stream flushes its buffered data into byteStream, so the bytes
            // must be read only after this.
            objectStream.close();
            // Base64.DEFAULT breaks the output into lines, so the string can contain newline
            // characters.
            result = Base64.encodeToString(byteStream.toByteArray(), Base64.DEFAULT);
        }
        catch (IOException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the collections of content");
        }
        finally
        {
            try
            {
                if (byteStream != null)
                {
                    byteStream.close();
                }
            }
            catch (IOException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the collections of content");
            }
        }
        return result;
    }
    
    /**
     * Per entry, reads the list size before the key, then the ids, matching
     * writeObjectMapForPersistence. For example, the sequence 1, 2, "a", "x", "y" yields key "a"
     * mapped to the objects found for x and y. An entry whose ids all fail still puts an empty
     * list under its key.
     */
    public <T> void readPersistedObjectMap(ObjectInputStream ois, Map<String, ArrayList<T>> destination, Queryable<T> database) throws IOException, SQLException
    {
        int mapSize = ois.readInt();
        for (int i = 0; i < mapSize; i++)
        {
            int listSize = ois.readInt();
            String key = ois.readUTF();
            ArrayList<T> collection = new ArrayList<T>();
            for (int c = 0; c < listSize; c++)
            {
                String id = ois.readUTF();
                T obj = database.queryForId(id);
                if (obj != null)
                {
                    collection.add(obj);
                }
                else
                {
                    DpsLog.e(DpsLogCategory.DATABASE, "Unable to find FolioPart: " + id);
                }
            }
            // put replaces any earlier list stored under the same key.
            destination.put(key, collection);
        }
    }
    
    /**
     * Writes the entry count, then for each entry its list size, its key and each item's local
     * storage id. An IOException is logged and null is returned.
     */
    public String writeObjectMapForPersistence(Map<String, ? extends Collection<? extends Content<?>>> objects) throws IOException
    {
        ByteArrayOutputStream byteStream = null;
        String result = null;
        try
        {
            byteStream = new ByteArrayOutputStream();
            ObjectOutputStream objectStream = new ObjectOutputStream(byteStream);
            objectStream.writeInt(objects.size());
            for (Map.Entry<String, ? extends Collection<? extends Content<?>>> entry : objects.entrySet())
            {
                // Locks each entry's collection, as the collection writer does, so that its size
                // and ids stay consistent.
                synchronized (entry.getValue())
                {
                    Collection<? extends Content<?>> collection = entry.getValue();
                    objectStream.writeInt(collection.size());
                    objectStream.writeUTF(entry.getKey());
                    for (Content<?> o : collection)
                    {
                        objectStream.writeUTF(o.getLocalStorageId());
                    }
                }
            }
            objectStream.close();
            result = Base64.encodeToString(byteStream.toByteArray(), Base64.DEFAULT);
        }
        catch (IOException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the collections of content");
        }
        finally
        {
            try
            {
                if (byteStream != null)
                {
                    byteStream.close();
                }
            }
            catch (IOException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the collections of content");
            }
        }
        return result;
    }


    /**
     * Returns null when null was stored, and also when the class cannot be found; that second case
     * is logged and not rethrown. An IOException from the stream passes to the caller.
     */
    public Object readPersistedObject(ObjectInputStream ois) throws IOException
    {
        Object obj = null;
        try
        {
            obj = ois.readObject();
            if (obj == null)
            {
                DpsLog.e(DpsLogCategory.DATABASE, "Read object return null");
            }
        }
        catch (ClassNotFoundException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE,
                    "ClassNotFoundException: There was a problem de-serializing the content ");
        }
    
        return obj;
    }

    /**
     * Serializes the whole object graph, so an object that is not Serializable causes an
     * IOException; it is logged, and null is returned.
     */
    public <T> String writeObjectForPersistence(T object) throws IOException
    {
        String result = null;
        try
        {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            ObjectOutputStream objectStream = new ObjectOutputStream(byteStream);

            objectStream.writeObject(object);
            objectStream.close();
            result = Base64.encodeToString(byteStream.toByteArray(), Base64.DEFAULT);
            byteStream.close();
        }
        catch (IOException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the content");
        }
        return result;
    }

}
