/*
 * Action carrying a link URI plus flags for asking confirmation and opening inside the app. The
 * constructor sets all three, overriding the field defaults.
 */
package bravimex.hub.foliomodel;

import android.net.Uri;

/**
 * An overlay action to launch a hyperlink.
 */
final public class OpenLinkAction extends OverlayAction
{
    public boolean requestConfirmation = false;
    public Uri uri = null;
    public boolean openInApp = false;

    public OpenLinkAction(final Uri uri, final boolean requestConfirmation, final boolean openInApp)
    {
        this.uri = uri;
        this.requestConfirmation = requestConfirmation;
        this.openInApp = openInApp;
    }
}
