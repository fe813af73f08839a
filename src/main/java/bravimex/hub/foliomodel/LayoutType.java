/*
 * Maps layout orientation to and from its lowercase text name.
 */
package bravimex.hub.foliomodel;

public enum LayoutType
{
    VERTICAL("vertical"), HORIZONTAL("horizontal");
    
    private String _name;
    
    private LayoutType(final String orientation)
    {
        _name = orientation;
    }
    
    @Override
    public String toString()
    {
        return _name;
    }
    
    public static LayoutType fromString(final String layout)
    {
        if (null != layout)
        {
            for (final LayoutType l : values())
            {
                // Unlike the justification enums, matching here ignores case, so "Vertical" yields
                // VERTICAL. Null or unknown text throws IllegalArgumentException.
                if (layout.equalsIgnoreCase(l.toString()))
                {
                    return l;
                }
            }
        }
        
        throw new IllegalArgumentException("Unknown layout");
    }
}
