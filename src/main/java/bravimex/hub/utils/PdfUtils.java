package bravimex.hub.utils;

import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.foliomodel.Dimension;
import bravimex.hub.foliomodel.HorizontalJustification;
import bravimex.hub.foliomodel.PdfAsset;
import bravimex.hub.foliomodel.ScalingBehavior;
import bravimex.hub.foliomodel.VerticalJustification;
import bravimex.hub.image.BitmapFactory;

import android.graphics.Point;
import android.graphics.Rect;

public class PdfUtils {
	
	public static boolean engraveRenderedDuration = false;
	/*
	 * MuPDF enabled by default
	 */
	public static boolean enableMuPDF = true;

	//////////////////////////////////////////////////////////////////////////////////
	//////  scaling
	//////////////////////////////////////////////////////////////////////////////////
	public static Dimension calScaledSize(Dimension size, double scalingfactor)
	{
		// Each side is rounded on its own. For example, 101x50 at 0.5 gives 51x25.
		return new Dimension((int) Math.round(size.width * scalingfactor), (int) Math.round(size.height * scalingfactor));
	}


	//////////////////////////////////////////////////////////////////////////////////
	////// Overlay rect calculations
	//////   These functions calculate the offsets and dimensions of rect areas
	//////   for the view window and the bitmap regions of interest.
	//////////////////////////////////////////////////////////////////////////////////
    /**
    * Returned rect has left/top and right/bottom of the overlay within the window,
    * or null if either size is missing
    */
	public static Rect calculateOverlayRect(
		Dimension windowSize, Dimension renderedSize, ScalingBehavior scalingBehavior, double scalingFactor, 
		VerticalJustification justifyV,	HorizontalJustification justifyH)
	{
		int l, t, r, b, w;
		w = 0;
		// Stays null when either size is missing or empty.
		Rect ret = null;

		if (windowSize == null || windowSize.isNull())
		{
			DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateCanvasOffset windowSize is null");
		}
		else if (renderedSize == null || renderedSize.isNull())
		{
			DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateCanvasOffset cropBoxSize is null");
		}
		else
		{
			//This factors in scaling, that is, if windowsize is 100 x 1000 and cropBoxSize is 50 x 500,
			//the scale factor is 2.0
            double scaleX = (double) windowSize.width / (double) renderedSize.width;
            double scaleY = (double) windowSize.height / (double) renderedSize.height;
            double scale = scalingFactor;
            double scaleW = scalingFactor;
            // ISOMORPHIC keeps the aspect ratio using the smaller fit. ANISOMORPHIC stretches each
            // axis to the window. Any other behavior uses scalingFactor on both axes. For a
            // 100x1000 window and 50x250 rendered size, scaleX is 2 and scaleY is 4, so ISOMORPHIC
            // gives 100x500.
            if (scalingBehavior == ScalingBehavior.ISOMORPHIC) 
            {
                scale = Math.min(scaleX, scaleY);
                scaleW = scale;
            }
            else if (scalingBehavior == ScalingBehavior.ANISOMORPHIC)
            {
            	scale = scaleY;
            	scaleW = scaleX;
            }
            else 
            {
            	//use scale as passed in, typically the scalingFactor
            }
            // Clamped so the rect never extends past the window. With an oversized factor, w
            // equals the window width and the offset is 0.
            w = (int) Math.min(Math.round(scaleW * renderedSize.width), windowSize.width);
			int h = (int) Math.min(Math.round(scale * renderedSize.height), windowSize.height);
			// Anything other than TOP or BOTTOM centers. Integer division drops an odd pixel: 1000
			// - 501 gives an offset of 249.
			if (justifyV == VerticalJustification.TOP)
				t = 0;
			else if (justifyV == VerticalJustification.BOTTOM)
				t = windowSize.height - h;
			else
				t = (windowSize.height - h) / 2;
			
			if (justifyH == HorizontalJustification.LEFT)
				l = 0;
			else if  (justifyH == HorizontalJustification.RIGHT)
				l = windowSize.width - w;
			else 
				l = (windowSize.width - w) / 2;			
			
			b = t + h;
			r = l + w;
			ret = new Rect(l, t, r, b);

		}
		return ret;
	}

	/**
	* Calculate the source rect (ie left top right bottom) of the rendered bitmap
	* The resultant rect is clipped to the viewportRect viewport
	* If a null (implies empty) viewportRect is passed, uses the full viewport
	*
	* Uses the offset from calculateOverlayRect so that the two are always same
	*
	* You must pass the scaling factor used to create the bitmap
	*/
	public static Rect calculateOverlaySrcRectClippedToViewport(
		Dimension windowSize, Dimension renderedSize, Rect viewportRect, ScalingBehavior scalingBehavior, double scalingFactor, 
		VerticalJustification justifyV,	HorizontalJustification justifyH)
	{
		// The size uses scalingFactor directly whatever the scaling behavior, so it must be the
		// factor the bitmap was rendered with.
		int w = (int) Math.round(renderedSize.width * scalingFactor);
		int h = (int) Math.round(renderedSize.height * scalingFactor);
		Rect ret = new Rect(0, 0 , w, h);//start with image size src rect
		Point pos = calculateOverlayOffset(windowSize, renderedSize, scalingBehavior, scalingFactor, justifyV, justifyH);
		// Moved into window coordinates so it can be intersected with the viewport.
		if (pos != null)
			ret.offset(pos.x, pos.y);//shift to image position based on this scale factor within window
		if (viewportRect != null && !viewportRect.isEmpty()) 
		{
			// For example, overlay (0,250,100,750) and viewport (0,300,100,600) give
			// (0,300,100,600), then (0,50,100,350) after removing the offset.
			ret.intersect(viewportRect);//clip to viewport, rect is only changed if they intersect
		}
		if(pos != null) //remove the overlay offset so the returned rect is relative to the image
		{
			int l = (ret.left >= pos.x) ? ret.left - pos.x : ret.left;
			int t = (ret.top >= pos.y) ? ret.top - pos.y : ret.top;
			ret.set(l, t , l + ret.width(), t + ret.height());
		}

		return ret;
	}

	/**
	* Calculates the max scaling factor so that the larger side of the asset fits
	* into BitmapFactory.MAX_BITMAP_SIZE
	*/
	public static float calculateMaxAnchorScalingFactor(PdfAsset asset)
	{
		float scaledWidth = 1.0f;

		if(asset == null || asset.size.isNull())
		{
			//Input is invalid
		}
		else 
		{
			int max = Math.max(asset.size.width, asset.size.height);
			// Scales the larger side to exactly MAX_BITMAP_SIZE. A null asset or empty size yields
			// 1.0.
			scaledWidth = (float)BitmapFactory.MAX_BITMAP_SIZE / max;
		}
		return scaledWidth;
	}
	
	/**
	* Calculates the offset of the overlay within the window area.
	*
	* Return the offsets (x, y)
	*/
	private static Point calculateOverlayOffset(
		Dimension windowSize, Dimension renderedSize, ScalingBehavior scalingBehavior, double scalingFactor, 
		VerticalJustification justifyV,	HorizontalJustification justifyH) 
	{
		// Reuses the overlay rect so the offset always matches where the overlay is drawn.
		Rect canvas = calculateOverlayRect(windowSize, renderedSize, scalingBehavior, scalingFactor, justifyV, justifyH);
		return (canvas == null) ? null : new Point(canvas.left, canvas.top);
	}
	
}
