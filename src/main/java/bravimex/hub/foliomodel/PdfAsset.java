/*
 * PDF asset that adds a page index to the URI and size held by Asset.
 */
package bravimex.hub.foliomodel;

import android.net.Uri;

/**
 * An asset subclass for PDF.
 */
public class PdfAsset extends Asset
{
    public int pageIndex = 0;

    public PdfAsset(final Uri uri, final int pageIndex, final Dimension size)
    {
        super(uri, size);

        this.pageIndex = pageIndex;
    }
}
