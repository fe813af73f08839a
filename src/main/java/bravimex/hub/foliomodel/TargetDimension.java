package bravimex.hub.foliomodel;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * Represents dimensions that can be used to act as a sort of "magic cookie" that are used in app selector to pick the assets to be installed.
 */
public class TargetDimension implements Serializable
{
    private static final long serialVersionUID = 1L;
    private final static int BASE = 37;

    /**
     * Both values must be non-negative, and wide must be at least narrow. 0x0 is allowed and is
     * what an empty string parses to.
     */
    public TargetDimension(final int wideDimension, final int narrowDimension)
    {
        if (0 > wideDimension || 0 > narrowDimension || wideDimension < narrowDimension)
        {
            throw new IllegalArgumentException("Invalid target dimensions");
        }

        this.wideDimension = wideDimension;
        this.narrowDimension = narrowDimension;
    }

    public final int wideDimension;
    public final int narrowDimension;

    @Override
    public boolean equals(Object x)
    {
        // The same instance stays true, and otherwise both dimensions must match, which is
        // consistent with hashCode.
        boolean rval = true;

        if (x instanceof TargetDimension)
        {
            final TargetDimension d = (TargetDimension)x;
            if (d != this)
            {
                rval = this.wideDimension == d.wideDimension && this.narrowDimension == d.narrowDimension;
            }
        }
        else
        {
            rval = false;
        }

        return rval;
    }

    @Override
    public int hashCode()
    {
        // For example, 1024x768 hashes to 1024 * 37 + 768 = 38656.
        return this.wideDimension * BASE + this.narrowDimension;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String toString()
    {
        return String.format("%dx%d", this.wideDimension, this.narrowDimension);
    }
    
    private static Pattern _dimensionParsePattern = null;
    
    public static TargetDimension fromString(final String string)
    {
        if (null == _dimensionParsePattern)
        {
            _dimensionParsePattern = Pattern.compile("x");
        }

        // There are three cases for the parameter
        // 1. "dimensions" param is a null or empty string
        //    In this case use the minimum dimension setting
        // 2. "dimensions" param is a string of two numbers separated by x
        //    In this case use those dimensions, the larger one as the wide dimension
        // 3. Anything else is an error
        TargetDimension target = null;

        if (null == string || string.isEmpty())
        {
            target = new TargetDimension(0, 0);
        }
        else
        {
            // Split drops trailing empty parts, so "1024x" yields one part and throws. "x768"
            // yields two parts, and parseInt("") throws NumberFormatException.
            final String[] splitDimensions = _dimensionParsePattern.split(string);

            if (2 != splitDimensions.length)
            {
                throw new IllegalArgumentException("Parameter needs to include exactly two numbers separated by an 'x'");
            }
            else
            {
                int a = Integer.parseInt(splitDimensions[0]);
                int b = Integer.parseInt(splitDimensions[1]);

                int t;
                // The pair is ordered so a is the smaller, so "768x1024" and "1024x768" both
                // become wide 1024 and narrow 768. A negative value still reaches the constructor
                // and throws.
                if (a >= b)
                {
                    t = a;
                    a = b;
                    b = t;
                }

                target = new TargetDimension(b, a);
            }
        }

        return target;
    }
}
