/*
 * Decides, from touch events reported by page script, whether a gesture belongs to the web view or
 * to the central gesture detector. A touchmove marks the web view as the target when script
 * consumed it or canScroll allows it. Otherwise, while the target is unknown, the stored down
 * event and a synthetic move are replayed to the detector on the main thread, and the web view
 * gets a cancel. Touch-end events either deliver the stored up event as a cancel or replay the
 * stored down and up events.
 */
package bravimex.hub.webview;

import bravimex.hub.MainApplication;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.folioview.gesture.FolioViewGestureDetector;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import javax.inject.Inject;

/**
 * Translates touch events reported by javascript into gestures for the viewer,
 * deciding whether the web view or the central gesture detector handles them.
 */
public class JavascriptEventToViewerGesture implements JavascriptEventHandler
{
	private final DpsAbstractWebView _webView;

	@Inject FolioViewGestureDetector _centralGestureDetector;

	public JavascriptEventToViewerGesture(final DpsAbstractWebView webView)
	{
		// Injection fills _centralGestureDetector before any event can arrive.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_webView = webView;
	}

	@Override
	public void onJSEvent(final String eventName, final int totalTouches, final int changedTouches, final int x, final int y, final boolean consumed)
	{
		if("touchstart".equals(eventName))
		{
			DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchstart.");
			// Only on API level 15 is the web view told that its down event was returned.
			if(Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
			{
				_webView.setDownReturned(true);
			}
		}

		if("touchmove".equals(eventName))
		{
			DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchmove. consumed? %s", consumed);

			if(consumed || canScroll(totalTouches, changedTouches, x, y))
			{
				DpsLog.d(DpsLogCategory.WEBVIEW, "Setting target to WEBVIEW based on touchmove event from JS.");
				_webView.setGestureTarget(GestureTarget.WEBVIEW);
			}

			// This is skipped when script consumed the move or canScroll just chose WEBVIEW.
			// Posting moves the dispatch onto the main thread.
			if(!consumed && _webView.getGestureTarget() == GestureTarget.UNKNOWN)
			{
				//Hand the gesture over to the central detector on the main thread.
				new Handler(Looper.getMainLooper())
				.post(new Runnable()
				{
					@Override public void run()
					{
						final MotionEvent downEvent = _webView.retrieveLatestDownEventForConsumption();
						// This is checked when the runnable runs, not when the move arrived. If
						// the detector has let go of the pointer by then, the retrieved down event
						// is only recycled.
						if(_centralGestureDetector.isDpsHandlingPointer())
						{
							DpsLog.d(DpsLogCategory.JS_BRIDGE, "Sending move to central");
							_webView.setGestureTarget(GestureTarget.CENTRAL);

							if( downEvent != null )
							{
								// Rewrites x and y to screen coordinates before the detector sees
								// the event.
								downEvent.setLocation(downEvent.getRawX(), downEvent.getRawY());

								DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]",
										downEvent.hashCode(), downEvent.getAction(), downEvent.getX(), downEvent.getY(), downEvent.getRawX(), downEvent.getRawY());

								_centralGestureDetector.onTouchEvent(downEvent);

								downEvent.recycle();
							}

							final MotionEvent moveEvent = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_MOVE, _webView.getLatestX(), _webView.getLatestY(), 0);
							DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]",
									moveEvent.hashCode(), moveEvent.getAction(), moveEvent.getX(), moveEvent.getY(), moveEvent.getRawX(), moveEvent.getRawY());
							_centralGestureDetector.onTouchEvent(moveEvent);

							// A cancel copy of the move goes to the web view, and both obtained
							// events are recycled after dispatch.
							final MotionEvent cancelEvent = MotionEvent.obtain(moveEvent);
							cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
							_webView.consumeTouchEvent(cancelEvent);

							cancelEvent.recycle();
							moveEvent.recycle();
						}
						else
						{
							DpsLog.d(DpsLogCategory.JS_BRIDGE, "WAS going to send move to central, but am too late.");
							if( downEvent != null )
							{
								downEvent.recycle();
							}
						}
					}
				});
			}
		}
		else if("touchend".equals(eventName)|| "touchcancel".equals(eventName)|| "touchleave".equals(eventName))
		{
			DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchend so resetting. consumed? %s", consumed);

			//Send the actual motion events on the main thread.
			new Handler(Looper.getMainLooper())
			.post(new Runnable()
			{
				@Override public void run()
				{
					// Here the detector gets the stored up event relabelled as a cancel instead of
					// an up.
					if(consumed || _webView.getGestureTarget() == GestureTarget.WEBVIEW)
					{
						final MotionEvent upEvent = _webView.retrieveLatestUpEventForConsumption();
						if(upEvent != null)
						{
							upEvent.setAction(MotionEvent.ACTION_CANCEL);

							DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]",
									upEvent.hashCode(), upEvent.getAction(), upEvent.getX(), upEvent.getY(), upEvent.getRawX(), upEvent.getRawY());

							_centralGestureDetector.onTouchEvent(upEvent);
							upEvent.recycle();
						}
					}
					else
					{
						// A second post delays the replay by one more main-loop turn. Down is sent
						// before up, and each retrieved event is recycled.
						new Handler(Looper.getMainLooper())
						.post(new Runnable()
						{
							@Override public void run()
							{
								final MotionEvent downEvent = _webView.retrieveLatestDownEventForConsumption();
								if(downEvent != null)
								{
									_centralGestureDetector.onTouchEvent(downEvent);
									downEvent.recycle();
								}

								final MotionEvent upEvent = _webView.retrieveLatestUpEventForConsumption();
								if(upEvent != null)
								{
									_centralGestureDetector.onTouchEvent(upEvent);
									upEvent.recycle();
								}
							}
						});
					}
				}
			});
		}
	}

	@Override public boolean canScroll(final int totalTouches, final int changedTouches, final int deltaX, final int deltaY)
	{
		int slope;

		// This uses integer division: deltaX 4 and deltaY 3 give slope 0, which is horizontal; 3
		// and 3 give 1, which is vertical. deltaX 0 counts as vertical through MAX_VALUE.
		if(0 != deltaX)
			slope = Math.abs(deltaY / deltaX);
		else
			slope = Integer.MAX_VALUE;

		// A horizontal move needs an x offset, at least one touch and a positive deltaX. A
		// vertical move needs a y offset, at least one changed touch and a positive deltaY, so
		// negative deltas never scroll.
		return (slope < 1 && _webView.isOffsetX() && totalTouches > 0 && deltaX > 0) || (slope >= 1 && _webView.isOffsetY() && changedTouches > 0 && deltaY > 0);
	}
}
