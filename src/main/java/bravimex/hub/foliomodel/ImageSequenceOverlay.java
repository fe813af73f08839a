package bravimex.hub.foliomodel;

import java.util.List;

/**
 * A user interface element which supports manipulation of a sequence of raster images representing a turntable.
 */
public class ImageSequenceOverlay extends Overlay
{
    /**
     * Asset lists start null until assigned.
     */
    public List<Asset> landscapeAssets;
    public List<Asset> portraitAssets;
    public boolean circularViewEnabled = true;
    public boolean swipeEnabled = true;
    public boolean tapEnabled = true;
    public float framesPerSecond = 16;
    public boolean autoStart = false;
    public int autoStartDelay = 0;
    /**
     * Unlike BaseOverlayAction, this loop count defaults to zero.
     */
    public int loopCount = 0;
    public boolean autoPlayStopAtLast = false;
    public boolean reverseImageOrder = false;

    public ImageSequenceOverlay(final String id)
    {
        super(id);
    }
}
