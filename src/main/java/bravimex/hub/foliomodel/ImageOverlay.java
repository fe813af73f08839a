/*
 * Describes an image overlay with separate portrait and landscape assets and PDF thumbnails. Its
 * display defaults are a transparent background, no scaling, centering in both axes and a white
 * PDF background.
 */
package bravimex.hub.foliomodel;

import android.graphics.Color;

/**
 * A user interface element which displays a raster image.
 */
public class ImageOverlay extends Overlay
{
    public Asset landscapeAsset;
    public Asset portraitAsset;
    public Asset portraitPdfThumbnail;
    public Asset landscapePdfThumbnail;
    public int backgroundColor = Color.TRANSPARENT;
    public ScalingBehavior scalingBehavior = ScalingBehavior.NONE;
    public VerticalJustification verticalJustification = VerticalJustification.CENTER;
    public HorizontalJustification horizontalJustification = HorizontalJustification.CENTER;
    public int pdfBackgroundColor = Color.WHITE;
    
    public ImageOverlay(final String id)
    {
        super(id);
    }
}
