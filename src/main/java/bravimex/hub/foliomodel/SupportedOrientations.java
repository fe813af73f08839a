package bravimex.hub.foliomodel;

/**
 * Value representing the set of orientations for which content is available.
 */
public enum SupportedOrientations
{
    NONE("never"), BOTH("always"), LANDSCAPE_ONLY("landscape"), PORTRAIT_ONLY("portrait");
    
    private String _name;
    
    private SupportedOrientations(final String orientation)
    {
        _name = orientation;
    }
    
    @Override
    public String toString()
    {
        return _name;
    }

    /**
     * This parses the text forms, not the constant names, so "always" gives BOTH and "BOTH"
     * throws. Case is ignored.
     */
    public static SupportedOrientations fromString(final String orientation)
    {
        if (null != orientation)
        {
            for (final SupportedOrientations o : values())
            {
                if (orientation.equalsIgnoreCase(o.toString()))
                {
                    return o;
                }
            }
        }
        
        throw new IllegalArgumentException("Unknown orientation");
    }

    /**
     * Calculates the lowest common supported orientation.
     * @param a The first supported orientation.
     * @param b The second supported orientation.
     * @return The lowest common supported orientation.
     */
    public static SupportedOrientations lowestCommonSupportedOrientation(SupportedOrientations a, SupportedOrientations b)
    {
        // Null counts like NONE, so a missing value on either side gives NONE.
        if (null == a || SupportedOrientations.NONE == a || null == b || SupportedOrientations.NONE == b)
        {
            return SupportedOrientations.NONE;
        }

        if (SupportedOrientations.BOTH == a)
        {
            return b;
        }

        // At this point a is a single orientation, and it is kept if b is BOTH or the same value.
        if (SupportedOrientations.BOTH == b || a == b)
        {
            return a;
        }

        // This is reached only for one LANDSCAPE_ONLY and one PORTRAIT_ONLY, which have nothing in
        // common.
        return SupportedOrientations.NONE;
    }
}
