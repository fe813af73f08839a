/*
 * One tile of a section. Its index, content asset, bounds and two thumbnails are fixed at
 * construction, while the final overlays list starts empty and is filled in place.
 */
package bravimex.hub.foliomodel;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * Basic unit inside a {@link Section}
 */
public class Tile
{
    final public int index;
    final public Asset content;
    final public Rect bounds;
    final public Asset browseThumbnail;
    final public Asset scrubberThumbnail;
    final public List<Overlay> overlays;
    
    public Tile(final int index, final Asset content, final Rect bounds, final Asset browseThumbnail, final Asset scrubberThumbnail)
    {
        this.index = index;
        this.content = content;
        this.bounds = bounds;
        this.browseThumbnail = browseThumbnail;
        this.scrubberThumbnail = scrubberThumbnail;
        this.overlays = new ArrayList<>();
    }
}
