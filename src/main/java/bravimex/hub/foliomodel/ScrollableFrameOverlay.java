/*
 * Describes a scrollable frame with scrolling off in both axes by default. It keeps child overlays
 * listed per orientation, plus a three-level chunk grid of overlays for each orientation.
 */
package bravimex.hub.foliomodel;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * A rectangular view into a larger series of overlays.
 * */
public class ScrollableFrameOverlay extends BindableOverlay
{
    public boolean showScrollIndicators = true;
    public boolean allowVerticalScroll = false;
    public boolean allowHorizontalScroll = false;
    /**
     * Scrollable bounds stay null until assigned.
     */
    public Rect portraitScrollableBounds = null;
    public Rect landscapeScrollableBounds = null;
    /**
     * The child lists are final and created empty, so they are filled in place rather than
     * replaced.
     */
    final public List<Overlay> portraitChildren = new ArrayList<>();
    final public List<Overlay> landscapeChildren = new ArrayList<>();

    // 3D data structure: grid[y][x][ndx]
    public Overlay[][][] portraitOverlayChunkGrid;
    public Overlay[][][] landscapeOverlayChunkGrid;

    public ScrollableFrameOverlay(final String id)
    {
        super(id);
    }
}
