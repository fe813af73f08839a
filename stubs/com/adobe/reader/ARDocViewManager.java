/*
 * Stand-in for com.adobe.reader.ARDocViewManager, the PDF library's view of one open document,
 * which isn't available here. The app only hands it on to ARViewer.trimCache. Here it holds the
 * open file (the MuPDF stand-in) and the last page bitmap that PageView drew, which is kept to
 * answer the same request again until ARViewer trims it.
 */
package com.adobe.reader;

import android.graphics.Bitmap;

import com.adobe.mupdf.MuPDFCore;

public class ARDocViewManager {

	final MuPDFCore _core;

	private String _cachedKey = null;
	private Bitmap _cachedBitmap = null;

	ARDocViewManager(MuPDFCore core) {
		_core = core;
	}

	synchronized Bitmap getCachedBitmap(String key) {
		return key.equals(_cachedKey) ? _cachedBitmap : null;
	}

	/**
	 * The bitmap is never drawn into again, so a sink may still copy it after a later request.
	 */
	synchronized void setCachedBitmap(String key, Bitmap bitmap) {
		_cachedKey = key;
		_cachedBitmap = bitmap;
	}

	synchronized void trim() {
		_cachedKey = null;
		_cachedBitmap = null;
	}
}
