/*
 * Stand-in for com.adobe.reader.ARViewer, the PDF library's non-UI controller, which isn't
 * available here. It runs the library's work, in post order, on one worker thread, and keeps the
 * cached page bitmap of one document view at a time: trimCache drops those of any other view
 * (all of them for null).
 */
package com.adobe.reader;

import bravimex.hub.pdf.TetraPdfLibrary;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ARViewer {

	private final ExecutorService _worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "ARViewerWorkerThread");
			thread.setDaemon(true);
			return thread;
		}
	});

	private ARDocViewManager _cachedDocView = null;

	public ARViewer(Context context, TetraPdfLibrary library) {
	}

	public void postToWorkerThread(Runnable runnable) {
		_worker.execute(runnable);
	}

	public synchronized void trimCache(ARDocViewManager docViewToKeep) {
		if (_cachedDocView != null && _cachedDocView != docViewToKeep) {
			_cachedDocView.trim();
		}
		_cachedDocView = docViewToKeep;
	}
}
