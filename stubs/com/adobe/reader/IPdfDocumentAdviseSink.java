/*
 * Stand-in for com.adobe.reader.IPdfDocumentAdviseSink, the PDF library's callback for a page
 * bitmap that is ready. The library isn't available here; the app's PdfAssetRenderer implements
 * it. Status 0 is success, 5 timed out, 6 canceled, 7 out of memory, anything else a failure.
 */
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;

public interface IPdfDocumentAdviseSink {

	void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox);
}
