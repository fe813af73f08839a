package bravimex.hub.folioview.gesture;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The reader's one gesture detector. The folio activity feeds it the touches that no view took,
 * and web views hand it the gestures their pages leave. It works in screen coordinates, and the
 * {@link FolioViewGestureListener} hands each gesture to the views under it.
 */
@Singleton
public class FolioViewGestureDetector {

    private final FolioViewGestureListener _listener;
    private final GestureDetector _gestureDetector;
    private final ScaleGestureDetector _scaleGestureDetector;
    private boolean _handlingPointer = false;

    @Inject
    public FolioViewGestureDetector(Context context, FolioViewGestureListener listener) {
        _listener = listener;
        _gestureDetector = new GestureDetector(context, listener, new Handler(Looper.getMainLooper()));
        _gestureDetector.setOnDoubleTapListener(listener);
        _scaleGestureDetector = new ScaleGestureDetector(context, listener);
        // A double tap belongs to the views; it must not start a scale.
        _scaleGestureDetector.setQuickScaleEnabled(false);
    }

    /**
     * Takes an event in window or screen coordinates; the views are hit in screen coordinates.
     *
     * @return always true: the detector takes every event it is given.
     */
    public boolean onTouchEvent(MotionEvent event) {
        MotionEvent screenEvent = MotionEvent.obtain(event);
        screenEvent.setLocation(event.getRawX(), event.getRawY());

        int action = screenEvent.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            _handlingPointer = true;
            _listener.startGesture(screenEvent);
        }

        _scaleGestureDetector.onTouchEvent(screenEvent);
        _gestureDetector.onTouchEvent(screenEvent);

        if (action == MotionEvent.ACTION_UP) {
            _listener.onUp(screenEvent);
            _handlingPointer = false;
        } else if (action == MotionEvent.ACTION_CANCEL) {
            _listener.onCancel();
            _handlingPointer = false;
        }

        screenEvent.recycle();
        return true;
    }

    /**
     * True from a down event until its up or cancel event.
     */
    public boolean isDpsHandlingPointer() {
        return _handlingPointer;
    }

    public boolean isScaling() {
        return _scaleGestureDetector.isInProgress();
    }
}
