/*
 * Maps vertical justification values to and from their lowercase text names.
 */
package bravimex.hub.foliomodel;

public enum VerticalJustification
{
    TOP("top"), BOTTOM("bottom"), CENTER("center");
    
    private String _name;
    
    private VerticalJustification(final String name)
    {
        _name = name;
    }
    
    @Override
    public String toString()
    {
        return _name;
    }
    
    public static VerticalJustification fromString(final CharSequence justification)
    {
        if (null != justification)
        {
            for (final VerticalJustification j : values())
            {
                // Matching through contentEquals is exact and case-sensitive: "top" gives TOP,
                // while "Top" or null falls through to the IllegalArgumentException.
                if (j.toString().contentEquals(justification))
                {
                    return j;
                }
            }
        }
        
        throw new IllegalArgumentException("Unknown justification value");
    }
}
