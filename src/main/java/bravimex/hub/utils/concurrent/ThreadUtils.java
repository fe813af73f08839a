package bravimex.hub.utils.concurrent;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ThreadUtils {
	/**
	 * Static, so every instance posts to the same main-thread handler.
	 */
	private static final Handler _uiHandler = new Handler(Looper.getMainLooper());
	
	@Inject
	public ThreadUtils() {
	}
	
	public boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper(); 
	}
	
	/**
	 * Run the runnable on the UI thread. If already on the UI thread, will run synchronously.
	 * @param r The runnable to run
	 */
	public void runOnUiThread(Runnable r) {
		// Runs inline on the UI thread, so its effect is visible before the call returns.
		if (Looper.getMainLooper() == Looper.myLooper()) {
			r.run();
		}
		else
			_uiHandler.post(r);
	}
	
	/**
	 * 
	 * @param r The runnable to run
	 * @param delayMs Delay in ms before running. <= 0 means run asap.
	 * @param pullRunnableIfAlreadyInQueue Whether to remove the runnable from the queue if it's already in the queue
	 */
	public void postOnUiThread(Runnable r, long delayMs, boolean pullRunnableIfAlreadyInQueue) {
		// Drops every pending post of this same Runnable instance, leaving only the new one
		// queued.
		if (pullRunnableIfAlreadyInQueue) {
			_uiHandler.removeCallbacks(r);
		}
		// A delayMs of 0 or -5 both post with no delay.
		if (delayMs > 0) {
			_uiHandler.postDelayed(r, delayMs);
		}
		else {
			_uiHandler.post(r);
		}
	}
	
	public void post(View view, Runnable r) {
		view.post(r);
	}
	
	public void removeUiThreadRunnable(Runnable r) {
		_uiHandler.removeCallbacks(r);
	}
	
	/**
	 * Each factory numbers its own threads from 0, for example name-Thread-0, then name-Thread-1.
	 */
	public static ThreadFactory getNamedThreadFactory(final String name) {
		return new ThreadFactory() {
			private int count = 0;
			@Override
			public synchronized Thread newThread(Runnable r) {
				Thread thread = Executors.defaultThreadFactory().newThread(r);
				thread.setName(name + "-Thread-" + count++);
				return thread;
			}
		};
	}	
}
