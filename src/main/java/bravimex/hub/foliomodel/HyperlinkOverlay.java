package bravimex.hub.foliomodel;

import android.net.Uri;

/**
 * A user interface element which supports the navigation to other content via a hyperlink.
 */
public class HyperlinkOverlay extends Overlay
{
    public Uri uri;
    public Uri upStateAssetUri;
    public Uri downStateAssetUri;
    public String uriDescription;
    /**
     * By default navigation asks for no confirmation and does not open in the application.
     */
    public boolean requestNavigationConfirmation = false;
    public boolean openInApplication = false;
    
    public HyperlinkOverlay(final String id)
    {
        super(id);
    }
}
