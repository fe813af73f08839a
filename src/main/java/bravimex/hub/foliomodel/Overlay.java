/*
 * Root of the overlay types, holding the id given at construction and separate portrait and
 * landscape bounds.
 */
package bravimex.hub.foliomodel;

import android.graphics.Rect;

/**
 * The base class for all overlays.
 */
public abstract class Overlay
{
    public String id;
    public Rect landscapeBounds;
    public Rect portraitBounds;
    public String contentDescriptionForAutomation;
    
    protected Overlay(final String id)
    {
        this.id = id;
    }
}
