package bravimex.hub.foliomodel;

import java.io.Serializable;

/**
 * A width and a height in pixels. Instances are never changed once made.
 */
public class Dimension implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** 0x0: the size of something not yet known. */
    public static final Dimension NULL = new Dimension(0, 0);

    public final int width;
    public final int height;

    public Dimension(final int width, final int height)
    {
        this.width = width;
        this.height = height;
    }

    public boolean isNull()
    {
        return 0 == this.width && 0 == this.height;
    }

    @Override
    public boolean equals(Object x)
    {
        if (!(x instanceof Dimension))
        {
            return false;
        }
        final Dimension d = (Dimension)x;
        return this.width == d.width && this.height == d.height;
    }

    @Override
    public int hashCode()
    {
        return this.width * 37 + this.height;
    }

    @Override
    public String toString()
    {
        return this.width + "x" + this.height;
    }
}
