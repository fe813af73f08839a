package bravimex.hub.pdf;

import bravimex.hub.foliomodel.Dimension;
import bravimex.hub.foliomodel.HorizontalJustification;
import bravimex.hub.foliomodel.ScalingBehavior;
import bravimex.hub.foliomodel.VerticalJustification;

import android.graphics.Rect;

/**
 * Mutable render request. The MuPDF path reads pageNum, zoomLevel, declaredSize, srcRect and
 * isOverlay, and needs srcRect and declaredSize non-null.
 */
public class PdfPageBitmapRequest {
  public String filePath = null;

  // 0-based page number
  public int pageNum = -1;

  // PageView members
  // If the PageView is animated, zooming will create a smooth scaling effect.
  public double zoomLevel = 1;

  // This is the intended ending zoom level after an animated zoom.
  public double anchorZoomLevel = 1;

  // The source rectangle (in unscaled pixels).
  // This is used for a specific, single PDF page area (use of crop area).
  public Rect srcRect = null;

  // The intended size of the bitmap to be produced.
  public Dimension declaredSize = null;

  // The view size of the PageView.
  public Dimension windowSize = null;

  public Rect viewportRect = null;

  /**
   * Passed straight to MuPDF drawPage as its overlay flag.
   */
  public boolean isOverlay = false;

  public ScalingBehavior scalingBehavior = null;

  public HorizontalJustification horizontalJustification = HorizontalJustification.LEFT;

  public VerticalJustification verticalJustification = VerticalJustification.TOP;
}
