package bravimex.hub.foliomodel;

import android.net.Uri;

import java.util.List;

/**
 * A user interface element which supports the playback of audio content by displaying a play button which can be tapped to start playing content and tapped again to stop playing
 * content.
 */
public class AudioOverlay extends Overlay
{
    public Uri uri;
    public List<Asset> portraitPlayAssets;
    public List<Asset> landscapePlayAssets;
    public List<Asset> portraitPauseAssets;
    public List<Asset> landscapePauseAssets;
    /**
     * By default playback starts manually, with no delay, and does not continue in the background.
     * The four asset lists start null.
     */
    public boolean autoStart = false;
    public int autoStartDelay = 0;
    public boolean continuePlayingInBackground = false;

    public AudioOverlay(final String id)
    {
        super(id);
    }
}
