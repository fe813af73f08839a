package bravimex.hub.library;

import bravimex.hub.R;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * An overridden TextView that properly handles the look of the text cover based on a few custom
 * attributes:
 * 
 * fontFamily - the font to use for the text (should be in assets), defaultColor, highlightColor
 * and darkColor - the colors of the text.
 * 
 * CoverTextView also offers methods to switch between these colors.
 * 
 */
public class CoverTextView extends TextView
{
    public CoverTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        processAttributes(context, attrs);
    }

    public CoverTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        processAttributes(context, attrs);
    }
    
    /**
     * The default text color (used when a folio is unselected).
     */
    private int _defaultColor;
    
    /**
     * The color of the text when this text view item is selected.
     */
    private int _highlightColor;
    
    /**
     * The dark color of the text.
     */
    private int _darkColor;

    /**
     * Processes our custom attributes such as font and color, sets the appropriate values.
     * @param context The context wtihin which the text view exists.
     * @param attrs The attributes we need to load.
     */
    private void processAttributes(Context context, AttributeSet attrs)
    {
        Resources resources = context.getResources();
        
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CoverTextView);
        String fontName = a.getString(R.styleable.CoverTextView_font);
        // Used when the layout sets no font attribute.
        if (fontName == null)
        {
            fontName = "Roboto-Regular";
        }
        // The name maps to an asset path; the default name loads fonts/Roboto-Regular.ttf.
        Typeface coverFont = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName + ".ttf");
        if (coverFont != null)
        {
            setTypeface(coverFont);
        }

        // These attributes are read as resource ids, so they must reference color resources. Each
        // one falls back to the default given beside it.
        _defaultColor = resources.getColor(a.getResourceId(R.styleable.CoverTextView_defaultColor,
            R.color.library_cover_name_color));
        _highlightColor = resources.getColor(a.getResourceId(R.styleable.CoverTextView_highlightColor,
            android.R.color.holo_blue_bright));
        _darkColor = resources.getColor(a.getResourceId(R.styleable.CoverTextView_darkColor,
            R.color.library_cover_dark_name_color));
        
        // The text starts in the default color. The TypedArray is recycled only after all of its
        // reads.
        setDefaultColor();
        a.recycle();
    }
    
    /**
     * Sets the text to its default color.
     */
    public void setDefaultColor()
    {
        setTextColor(_defaultColor);
    }

    /**
     * Sets the text to its highlighted color.
     */
    public void setHighlightColor()
    {
        setTextColor(_highlightColor);
    }
    
    /**
     * Sets the text to its dark color.
     */
    public void setDarkColor()
    {
    	setTextColor(_darkColor);
    }
}
