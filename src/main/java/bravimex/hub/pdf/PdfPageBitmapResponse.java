/*
 * Carries the result of a page render: status, page number, bitmap and crop box, which stay -1 or
 * null until filled in.
 */
package bravimex.hub.pdf;

import bravimex.hub.image.RefCountedPdfBitmap;

import android.graphics.Rect;

public class PdfPageBitmapResponse {
  public int status = -1;
  public int pageNum = -1;
  public RefCountedPdfBitmap refPdfBitmap = null;
  public Rect cropBox = null;
}
