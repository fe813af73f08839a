package bravimex.hub.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ModelObjectCache extends ReferenceObjectCache
{
   /**
    * Creates the cache with weak references to the cached objects.
    */
   @Inject
   public ModelObjectCache()
   {
      super(true);
   }

   @Inject
   ObjectGraph applicationGraph;

   @Override
   public <T, ID> void put(Class<T> clazz, ID id, T data)
   {
      // The comparison is by identity, so re-putting the same instance skips injection and a
      // repeat postConstruct.
      T existingData = get(clazz,id);

      if (existingData != data)
      {
         // The object is cached before postConstruct runs, so lookups made during
         // post-construction find it.
         super.put(clazz, id, data);
         if(data instanceof PostConstruct && ((PostConstruct)data).shouldPostConstruct())
         {
            applicationGraph.inject(data);
            ((PostConstruct)data).postConstruct();
         }
      }
   }

   /**
    * Puts data into the cache without injecting or post constructing it.  Use this
    *  for direct JSON->Persistable Object->Cache logic.
    */
   public <T, ID> void silentPut(Class<T> clazz, ID id, T data)
   {
      // This always overwrites the entry, even with the same instance, and never injects.
      super.put(clazz, id, data);
   }
}
