package bravimex.hub.foliomodel;

import android.net.Uri;

/**
 * The base class for assets, which represent the content describing the appearance of an overlay.
 */
public abstract class Asset
{
    public Uri uri;
    public Dimension size;

    public Asset(Uri uri, Dimension size)
    {
        // The assert checks the non-null uri rule only when assertions are enabled.
        assert uri != null;

        this.uri = uri;
        this.size = size;
    }
}
