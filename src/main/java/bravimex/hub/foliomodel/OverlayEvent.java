/*
 * Describes a container event as two enums, the swipe Type that occurs and the Handler that
 * reacts, plus a flag to reverse direction. Each enum converts to and from its text name.
 */
package bravimex.hub.foliomodel;

/**
 * The base class for an event applied to a multistate container.
 */
public class OverlayEvent
{
    public static enum Type
    {
        VERTICAL_SWIPE("verticalSwipe"), HORIZONTAL_SWIPE("horizontalSwipe");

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

        public static Type fromString(final String type)
        {
            if (null != type)
            {
                for (final Type t : values())
                {
                    // Matching uses equals, so it is case-sensitive: "verticalSwipe" yields
                    // VERTICAL_SWIPE, but "verticalswipe" throws.
                    if (type.equals(t.toString()))
                    {
                        return t;
                    }
                }
            }

            throw new IllegalArgumentException("Unknown container event type");
        }
    }
    
    public static enum Handler
    {
        SCROLL("scroll"), CHANGE_STATE("changeState");
        
        private String _name;

        private Handler(final String name)
        { 
            _name = name;
        }

        @Override
        public String toString()
        {
            return _name;
        }

        public static Handler fromString(final String handler)
        {
            if (null != handler)
            {
                for (final Handler h : values())
                {
                    // Follows the same exact-match rule as Type. A null argument skips the loop
                    // and reaches the exception.
                    if (handler.equals(h.toString()))
                    {
                        return h;
                    }
                }
            }

            throw new IllegalArgumentException("Unknown container event handler");
        }
    }

    /**
     * Both enum fields stay null until assigned, because the class declares no constructor that
     * sets them.
     */
    public Type type;
    public Handler handler;
    public boolean reverseDirection = false;
}
