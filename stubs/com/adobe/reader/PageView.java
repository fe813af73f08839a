/*
 * Stand-in for com.adobe.reader.PageView, the PDF library's page renderer for one document, which
 * isn't available here. A renderer is not rebuilt: on the document's worker thread it opens the
 * file and draws the requested patch through the MuPDF stand-in (com.adobe.mupdf.MuPDFCore), then
 * answers through TetraPdfDocument.onPageBitmapReady: status 0 with the bitmap, 1 when the file
 * can't be opened or the page can't be drawn, 7 when memory runs out. A canceled request is
 * dropped without an answer.
 */
package com.adobe.reader;

import bravimex.hub.pdf.PdfPageBitmapRequest;
import bravimex.hub.pdf.TetraPdfDocument;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.mupdf.MuPDFCore;

import java.util.concurrent.atomic.AtomicInteger;

public class PageView {

	private static final int STATUS_OK = 0;
	private static final int STATUS_FAILED = 1;
	private static final int STATUS_OUT_OF_MEMORY = 7;

	private final TetraPdfDocument _document;
	/** Bumped by cancel and close: a queued request from an older generation is dropped. */
	private final AtomicInteger _generation = new AtomicInteger();
	/** Read and written on the worker thread only. */
	private ARDocViewManager _docView = null;

	public PageView(TetraPdfDocument document) {
		_document = document;
	}

	public void openDocument(final PdfPageBitmapRequest request) {
		final int generation = _generation.get();
		_document.postToWorkerThread(new Runnable() {
			@Override
			public void run() {
				if (generation != _generation.get()) {
					return;
				}
				if (_docView == null) {
					try {
						_docView = new ARDocViewManager(new MuPDFCore(null, _document.getFilePath()));
						_document.onOpened();
					} catch (Exception e) {
						// A file that can't be opened answers as failed, from drawPage.
					}
				}
				drawPage(request, generation);
			}
		});
	}

	public void getPageBitmap(final PdfPageBitmapRequest request) {
		final int generation = _generation.get();
		_document.postToWorkerThread(new Runnable() {
			@Override
			public void run() {
				if (generation == _generation.get()) {
					drawPage(request, generation);
				}
			}
		});
	}

	public void cancelGetPageBitmap() {
		_generation.incrementAndGet();
	}

	public void closeDocument() {
		_generation.incrementAndGet();
		_document.postToWorkerThread(new Runnable() {
			@Override
			public void run() {
				if (_docView != null) {
					_docView._core.onDestroy();
					_docView.trim();
					_docView = null;
				}
			}
		});
	}

	/**
	 * Runs on the worker thread. The patch is request.srcRect of the page at request.zoomLevel; the
	 * crop box given back is that whole scaled page. No answer goes out once the request is
	 * canceled, so that it can't reach the sink of a later request.
	 */
	private void drawPage(PdfPageBitmapRequest request, int generation) {
		int status = STATUS_FAILED;
		Bitmap bitmap = null;
		Rect cropBox = null;
		try {
			if (_docView != null) {
				// This document view's bitmaps are the ones the viewer keeps; other views' are trimmed.
				_document.trimCache(_docView);
				int pageWidth = (int) Math.round(request.declaredSize.width * request.zoomLevel);
				int pageHeight = (int) Math.round(request.declaredSize.height * request.zoomLevel);
				Rect patch = request.srcRect;
				String key = request.pageNum + " " + pageWidth + "x" + pageHeight + " " + patch.flattenToString() + " " + request.isOverlay;
				bitmap = _docView.getCachedBitmap(key);
				if (bitmap == null) {
					bitmap = Bitmap.createBitmap(patch.width(), patch.height(), Bitmap.Config.ARGB_8888);
					_docView._core.drawPage(bitmap, request.pageNum, pageWidth, pageHeight,
						patch.left, patch.top, patch.width(), patch.height(), request.isOverlay);
					_docView.setCachedBitmap(key, bitmap);
				}
				cropBox = new Rect(0, 0, pageWidth, pageHeight);
				status = STATUS_OK;
			}
		} catch (OutOfMemoryError e) {
			status = STATUS_OUT_OF_MEMORY;
		} catch (RuntimeException e) {
			status = STATUS_FAILED;
		}
		if (generation == _generation.get()) {
			_document.onPageBitmapReady(request.pageNum, status, status == STATUS_OK ? bitmap : null, cropBox);
		}
	}
}
