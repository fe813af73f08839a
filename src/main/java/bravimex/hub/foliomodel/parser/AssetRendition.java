/*
 * Holds one rendition of an asset: its type, source URI, pixel size, and flags for included
 * overlays and pagination.
 */
package bravimex.hub.foliomodel.parser;

import bravimex.hub.foliomodel.Dimension;

import android.net.Uri;

class AssetRendition {
	public AssetType type;
	public Uri source;
	public Dimension size;
	public boolean includesOverlays = false;
	public boolean paginated = false;
}
