/*
 * Maps horizontal justification values to and from their lowercase text names.
 */
package bravimex.hub.foliomodel;

public enum HorizontalJustification
{
    LEFT("left"), RIGHT("right"), CENTER("center");
    
    private String _name;
    
    private HorizontalJustification(final String name)
    {
        _name = name;
    }
    
    @Override
    public String toString()
    {
        return _name;
    }
    
    public static HorizontalJustification fromString(final CharSequence justification)
    {
        if (null != justification)
        {
            for (final HorizontalJustification j : values())
            {
                // Matching uses contentEquals, so it is exact and case-sensitive and any
                // CharSequence works. "left" gives LEFT, while "Left" or null reaches the
                // IllegalArgumentException.
                if (j.toString().contentEquals(justification))
                {
                    return j;
                }
            }
        }
        
        throw new IllegalArgumentException("Unknown justification value");
    }
}
