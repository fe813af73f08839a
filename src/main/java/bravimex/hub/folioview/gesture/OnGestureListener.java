package bravimex.hub.folioview.gesture;

import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Adds onUp, onCancel and a three-step scroll hook (canScroll, allowScroll, doScroll) to the usual
 * GestureDetector callbacks.
 */
public interface OnGestureListener {
    boolean onUp(MotionEvent event);

    ScrollDescriptor canScroll(Vector2D delta);

    Vector2D allowScroll(Vector2D delta);

    Vector2D doScroll(Vector2D newScroll, Vector2D delta, ScrollDescriptor sd);

    void onCancel();

    boolean onDown(MotionEvent event);

    void onShowPress(MotionEvent event);

    boolean onSingleTapUp(MotionEvent event);

    void onLongPress(MotionEvent event);

    /**
     * Called when a fling event occurs.
     *
     * @param e1        the first touch down event
     * @param e2        the last touch up event
     * @param velocityX the horizontal velocity of the fling (pixels/second)
     * @param velocityY the vertical velocity of the fling (pixels/second)
     * @return True if the event was consumed by the view (event didn't need to propagate to parent).
     */
    boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

    /**
     * Extends Point, so instances are mutable; the copy constructor makes an independent instance
     * that can change without affecting the source.
     */
    public class Vector2D extends Point {
        public Vector2D(int x, int y) {
            super(x, y);
        }

        public Vector2D(Vector2D c) {
            super(c.x, c.y);
        }
    }

    /**
     * Both fields start at (0, 0), so a descriptor nobody filled in means no scroll in either
     * direction.
     */
    public class ScrollDescriptor {
        /**
         * The maximum scroll amount the page can scroll without overscrolling.
         * Both values are sign-aware (eg a negative value means to the left/above, positive right/below).
         */
        public Vector2D consumed = new Vector2D(0, 0);
        /**
         * The proposed amount that a view would like to scroll.
         * Both values are sign-aware (eg a negative value means to the left/above, positive right/below).
         * A component of 0 means that the view would not like to scroll in the particular direction.
         */
        public Vector2D delta = new Vector2D(0, 0);
    }

    /**
     * No-op base. Every boolean callback returns false (not consumed), canScroll and doScroll
     * return null, and allowScroll passes delta through. Subclasses override only what they need.
     */
    public class SimpleOnGestureListener
            implements OnGestureListener, GestureDetector.OnDoubleTapListener {

        @Override
        public boolean onUp(MotionEvent event) {
            return false;
        }

        @Override
        public ScrollDescriptor canScroll(Vector2D delta) {
            return null;
        }

        @Override
        public Vector2D allowScroll(Vector2D delta) {
            // Returns the caller's own instance, not a copy, so mutating the result mutates the
            // argument.
            return delta;
        }

        @Override
        public Vector2D doScroll(Vector2D newScroll, Vector2D delta, ScrollDescriptor sd) {
            return null;
        }

        @Override
        public void onCancel() {
        }

        @Override
        public boolean onDown(MotionEvent event) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent event) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent event) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            return false;
        }
    }
}
