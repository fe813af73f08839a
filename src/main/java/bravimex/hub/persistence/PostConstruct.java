package bravimex.hub.persistence;

/**
 * ModelObjectCache.put checks shouldPostConstruct, then injects, then calls postConstruct.
 * silentPut does neither.
 */
public interface PostConstruct
{

   /**
    * Invoked by ModelObjectCache right after the object has been injected through the application graph.
    */
   void postConstruct();

   /**
    * Provide a way for the injector to tell if an object is ready to be post constructed.  The injector should only
    *    perform a post construct in the case where the requested object is in a valid post construct state.
    *
    * @return The value for if an object should be post constructed or not.  True if it should be.
    */
   boolean shouldPostConstruct();
}
