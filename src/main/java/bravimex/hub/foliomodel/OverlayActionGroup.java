package bravimex.hub.foliomodel;

import java.util.List;

/**
 * A type of {@link BaseOverlayAction} used to group one or more {@link BaseOverlayAction}s together.
 * 
 * Every group is of a distinct type, which is either sequential or parallel.
 */
public class OverlayActionGroup extends BaseOverlayAction implements IOverlayActionContainer
{
    /**
     * The list starts null rather than empty, so readers must check before iterating.
     */
    public List<BaseOverlayAction> actions;
    public Type type;

    /**
     * Only the type is fixed here, and the actions list is assigned later.
     */
    public OverlayActionGroup(final Type type)
    {
        this.type = type;
    }

    /**
     * Value representing a group type.
     */
    static public enum Type
    {
        SEQUENCE("sequence"), PARALLEL("parallel");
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
         * Matching is exact and case-sensitive, so "Sequence" throws IllegalArgumentException, as
         * do null and unknown names.
         */
        public static Type fromString(final String type)
        {
            if (null != type)
            {
                for (final Type t : values())
                {
                    if (type.equals(t.toString()))
                    {
                        return t;
                    }
                }
            }

            throw new IllegalArgumentException("Unknown group type");
        }
    }
}
