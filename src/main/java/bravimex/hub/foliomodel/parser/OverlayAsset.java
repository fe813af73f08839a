/*
 * Describes one overlay asset: its type (raster unless set), an orientation flag, an id, a tag, a
 * source string and a size.
 */
package bravimex.hub.foliomodel.parser;

import bravimex.hub.foliomodel.Dimension;

class OverlayAsset {
    public AssetType type = AssetType.RASTER;
    public boolean isLandscape;
    public String id;
    public String tag;
    public String source;
    public Dimension size;
}
