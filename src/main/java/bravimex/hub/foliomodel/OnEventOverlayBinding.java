package bravimex.hub.foliomodel;

/**
 * A type of {@link IOverlayBinding} that defines overlay behavior that may be triggered in response to a user interaction.
 */
public class OnEventOverlayBinding implements IOverlayActionContainer, IOverlayBinding
{
    public Type type;
    /**
     * This holds a single action, so several actions must be wrapped in an OverlayActionGroup.
     */
    public BaseOverlayAction action;
    public String target;
    
    /**
     * Only the type is set here, so action and target start null.
     */
    public OnEventOverlayBinding(final Type eventType)
    {
        this.type = eventType;
    }
    
    /**
     * Value representing a type of event.
     */
    static public enum Type
    {
        CLICK("click"), DOUBLECLICK("doubleclick"), ENTERVIEW("enterview");
        
        private String _name;
        
        private Type(final String name)
        { 
            _name = name;
        }
        
        @Override
        public String toString()
        {
            return _name;
        }
        
        /**
         * Matching ignores case, unlike OverlayActionGroup.Type, so "Click" matches CLICK. Null or
         * unknown text throws IllegalArgumentException.
         */
        public static Type fromString(final String type)
        {
            if (null != type)
            {
                for (final Type t : values())
                {
                    if (type.equalsIgnoreCase(t.toString()))
                    {
                        return t;
                    }
                }
            }
            
            throw new IllegalArgumentException("Unknown event type value");
        }
    }
}
