package bravimex.hub.foliomodel;

import android.net.Uri;

/**
 * An asset subclass for HTML.
 */
public class HtmlAsset extends Asset
{
    /**
     * This class adds nothing to Asset, so the type alone marks the content as HTML.
     */
    public HtmlAsset(final Uri uri, final Dimension size)
    {
        super(uri, size);
    }
}
