/*
 * Scaling modes with their lowercase text names, which fromString parses back.
 */
package bravimex.hub.foliomodel;

public enum ScalingBehavior
{
    ISOMORPHIC("isomorphic"),
    ANISOMORPHIC("anisomorphic"),
    NONE("none");
    
    private String _name;
    
    private ScalingBehavior(final String behavior)
    {
        _name = behavior;
    }
    
    @Override
    public String toString()
    {
        return _name;
    }
    
    public static ScalingBehavior fromString(final CharSequence behavior)
    {
        if (null != behavior)
        {
            for (final ScalingBehavior b : values())
            {
                // Comparison through contentEquals is exact and case-sensitive, so "none" gives
                // NONE, while "None" or null throws IllegalArgumentException.
                if (b.toString().contentEquals(behavior))
                {
                    return b;
                }
            }
        }
        
        throw new IllegalArgumentException("Unknown scaling behavior");
    }
}
