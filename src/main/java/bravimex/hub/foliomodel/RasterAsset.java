package bravimex.hub.foliomodel;

import android.net.Uri;

/**
 * An asset subclass for raster data.
 */
public class RasterAsset extends Asset
{
    /**
     * This class adds nothing to Asset, so the type alone marks the content as raster.
     */
    public RasterAsset(final Uri uri, final Dimension size)
    {
        super(uri, size);
    }
}
