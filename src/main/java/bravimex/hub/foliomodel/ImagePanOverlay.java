package bravimex.hub.foliomodel;

import android.graphics.PointF;
import android.graphics.Rect;

/**
 * A ImagePan is high-resolution raster graphic that can be panned within hub.
 *
 */

public class ImagePanOverlay extends Overlay
{
    public Asset landscapeAsset;
    public Asset portraitAsset;
    /**
     * The initializer runs per instance, so overlays never share the same PointF object. Both
     * viewports start null.
     */
    public PointF anchorPoint = new PointF(0.5f, 0.5f);
    public Rect portraitInitialViewport;
    public Rect landscapeInitialViewport;
    
    public ImagePanOverlay(final String id)
    {
        super(id);
    }
}
