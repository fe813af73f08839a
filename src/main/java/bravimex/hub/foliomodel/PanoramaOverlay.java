package bravimex.hub.foliomodel;

/**
 * An overlay type associated with a panoramic view of an asset made from captured imagery.
 */
public class PanoramaOverlay extends Overlay
{
    public float upLimit = 0;
    public float downLimit = 0;
    public float leftLimit = 0;
    public float rightLimit = 0;
    public float rotX = 0;
    public float rotY = 0;
    public float initialFieldOfView = 55;
    public float minFieldOfView = 0;
    public float maxFieldOfView = 100;
    public boolean useRectilinearFieldOfView = false;
    /**
     * Each array always has six slots, all null until filled, so length is not a count of assets.
     */
    public Asset[] portraitAssets = new Asset[6];
    public Asset[] landscapeAssets = new Asset[6];

    public PanoramaOverlay(final String id)
    {
        super(id);
    }
}
