/*
 * Routes one gesture at a time from a single gesture and scale detector to nested views that are
 * hit-tested once, at the start of the gesture. A caller in this package must call startGesture on
 * each down event before that gesture's callbacks arrive. startGesture resets the per-gesture
 * state and fills the target list, and every later callback reads that list. Scroll and fling are
 * suppressed while a view owns a scale. The tap flag and the scroll fractions carry state from one
 * callback to the next within the same gesture.
 */
package bravimex.hub.folioview.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Hands the gestures of the {@link FolioViewGestureDetector} to the views under the finger. On
 * each down event it collects, from the root, the shown views that contain the point and take
 * gestures (HasOnGestureListener, HasOnDoubleTapListener or OnScaleGestureListener), innermost
 * and topmost first.
 *
 * Down, up, cancel, show press and long press reach every such view. A scroll is offered to them
 * innermost first: each takes what it can scroll within its bounds (after the views inside it
 * allowed it) and passes the rest outward; what nobody takes goes to the innermost view that
 * may overscroll. Taps, double taps, flings and scales stop at the first view that takes them; a
 * tap that no view took goes to the unhandled listener.
 */
@Singleton
public class FolioViewGestureListener extends OnGestureListener.SimpleOnGestureListener
        implements GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener {

    /**
     * Held weakly, so this singleton does not keep the view tree alive; once the root is
     * collected, startGesture finds no targets.
     */
    private WeakReference<View> _root = new WeakReference<View>(null);
    private GestureDetector.OnDoubleTapListener _unhandledOnDoubleTapListener = null;

    /** The views under the current gesture, innermost first. */
    private final List<View> _targets = new ArrayList<View>();
    /**
     * Set by onScaleBegin and cleared by onScaleEnd or the next startGesture; while it is set,
     * onScroll and onFling return false.
     */
    private ScaleGestureDetector.OnScaleGestureListener _scaleTarget = null;
    /**
     * Set by onSingleTapUp; onSingleTapConfirmed then withholds the tap from the unhandled
     * listener.
     */
    private boolean _tapHandled = false;
    /**
     * Sub-pixel scroll left over from earlier events; with distances 0.6 and 0.6, the first event
     * sends 0 and keeps 0.6, and the second sends 1 and keeps 0.2.
     */
    private float _scrollRemainderX = 0;
    private float _scrollRemainderY = 0;
    /**
     * Reused buffer for getLocationOnScreen, so hit-testing allocates nothing per view.
     */
    private final int[] _location = new int[2];

    @Inject
    public FolioViewGestureListener() {
    }

    /**
     * Sets the view whose tree is searched for the views under a gesture.
     */
    public void setRoot(View root) {
        _root = new WeakReference<View>(root);
    }

    /**
     * Sets the listener of the taps and double taps that no view took.
     */
    public void setUnhandledOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        _unhandledOnDoubleTapListener = listener;
    }

    /**
     * Starts a gesture at a down event in screen coordinates.
     */
    void startGesture(MotionEvent event) {
        _targets.clear();
        _scaleTarget = null;
        _tapHandled = false;
        _scrollRemainderX = 0;
        _scrollRemainderY = 0;
        View root = _root.get();
        if (root != null) {
            // The event's x and y are compared with screen locations, so the event must carry
            // screen coordinates.
            collectTargets(root, event.getX(), event.getY());
        }
    }

    private void collectTargets(View view, float x, float y) {
        // A VisibilityOverrider counts as shown even when its visibility says otherwise; a view
        // that is not shown skips its whole subtree.
        boolean shown = view.getVisibility() == View.VISIBLE
                || (view instanceof VisibilityOverrider && ((VisibilityOverrider) view).actingVisible());
        if (!shown) {
            return;
        }
        view.getLocationOnScreen(_location);
        // The bounds test is half-open and widens the size by the view's scale, measured from its
        // on-screen location.
        if (x < _location[0] || y < _location[1]
                || x >= _location[0] + view.getWidth() * view.getScaleX()
                || y >= _location[1] + view.getHeight() * view.getScaleY()) {
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children go last to first, and each is recursed into before its parent is added. For
            // a root R with children A and B, where B is drawn on top, the order is B's
            // descendants, B, A's descendants, A, then R.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                collectTargets(group.getChildAt(i), x, y);
            }
        }
        if (view instanceof HasOnGestureListener || view instanceof HasOnDoubleTapListener
                || view instanceof ScaleGestureDetector.OnScaleGestureListener) {
            _targets.add(view);
        }
    }

    /**
     * Rebuilt on every call, in target order. Views that only take taps or scales, and views with
     * a null listener, are left out.
     */
    private List<OnGestureListener> gestureListeners() {
        List<OnGestureListener> listeners = new ArrayList<OnGestureListener>();
        for (View view : _targets) {
            if (view instanceof HasOnGestureListener) {
                OnGestureListener listener = ((HasOnGestureListener) view).getOnGestureListener();
                if (listener != null) {
                    listeners.add(listener);
                }
            }
        }
        return listeners;
    }

    private List<GestureDetector.OnDoubleTapListener> doubleTapListeners() {
        List<GestureDetector.OnDoubleTapListener> listeners = new ArrayList<GestureDetector.OnDoubleTapListener>();
        for (View view : _targets) {
            if (view instanceof HasOnDoubleTapListener) {
                GestureDetector.OnDoubleTapListener listener = ((HasOnDoubleTapListener) view).getOnDoubleTapListener();
                if (listener != null) {
                    listeners.add(listener);
                }
            }
        }
        return listeners;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        for (OnGestureListener listener : gestureListeners()) {
            listener.onDown(event);
        }
        // Returns true even with no targets, so the down always counts as handled.
        return true;
    }

    @Override
    public boolean onUp(MotionEvent event) {
        for (OnGestureListener listener : gestureListeners()) {
            listener.onUp(event);
        }
        return true;
    }

    @Override
    public void onCancel() {
        for (OnGestureListener listener : gestureListeners()) {
            listener.onCancel();
        }
    }

    @Override
    public void onShowPress(MotionEvent event) {
        for (OnGestureListener listener : gestureListeners()) {
            listener.onShowPress(event);
        }
    }

    @Override
    public void onLongPress(MotionEvent event) {
        for (OnGestureListener listener : gestureListeners()) {
            listener.onLongPress(event);
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        // The first listener that returns true takes the tap; the listeners after it never see it.
        for (OnGestureListener listener : gestureListeners()) {
            if (listener.onSingleTapUp(event)) {
                _tapHandled = true;
                break;
            }
        }
        return _tapHandled;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // While a view scales, the fingers' motion belongs to the scale.
        if (_scaleTarget != null) {
            return false;
        }
        // Whole pixels go out; the fractions add up for the next event.
        _scrollRemainderX += distanceX;
        _scrollRemainderY += distanceY;
        // The cast truncates toward zero, so -1.5 sends -1 and keeps -0.5.
        Vector2D remaining = new Vector2D((int) _scrollRemainderX, (int) _scrollRemainderY);
        _scrollRemainderX -= remaining.x;
        _scrollRemainderY -= remaining.y;
        // A copy of this event's whole-pixel step, passed unchanged to every doScroll while
        // remaining shrinks.
        Vector2D delta = new Vector2D(remaining);

        List<OnGestureListener> inner = new ArrayList<OnGestureListener>();
        OnGestureListener overscroller = null;
        ScrollDescriptor overscrollDescriptor = null;
        for (OnGestureListener listener : gestureListeners()) {
            if (remaining.x == 0 && remaining.y == 0) {
                break;
            }
            // Given a copy, so canScroll cannot alter remaining.
            ScrollDescriptor sd = listener.canScroll(new Vector2D(remaining));
            if (sd != null) {
                Vector2D allowed = new Vector2D(sd.consumed);
                for (OnGestureListener innerListener : inner) {
                    // Every view already offered this scroll, innermost first, may cut the amount
                    // this outer view takes.
                    allowed = innerListener.allowScroll(allowed);
                }
                if (allowed.x != 0 || allowed.y != 0) {
                    Vector2D done = listener.doScroll(allowed, delta, sd);
                    if (done != null) {
                        // Only what doScroll reports as done is subtracted; a null result leaves
                        // remaining for the outer views.
                        remaining.x -= done.x;
                        remaining.y -= done.y;
                    }
                }
                // The first view whose descriptor delta exceeds what it consumed becomes the
                // overscroller, even if it scrolled nothing. Example: remaining is (10,0) and
                // inner view A consumes (4,0) with delta (10,0), leaving (6,0). Outer view B
                // consumes (0,0) and is skipped. After the loop, A gets (6,0).
                if (overscroller == null && !sd.delta.equals(sd.consumed.x, sd.consumed.y)) {
                    overscroller = listener;
                    overscrollDescriptor = sd;
                }
            }
            // Added even when canScroll returned null, so that view still limits its ancestors
            // through allowScroll.
            inner.add(listener);
        }
        if ((remaining.x != 0 || remaining.y != 0) && overscroller != null) {
            // Reuses the overscroller's own descriptor from its turn in the loop.
            overscroller.doScroll(remaining, delta, overscrollDescriptor);
        }
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (_scaleTarget != null) {
            return false;
        }
        for (OnGestureListener listener : gestureListeners()) {
            if (listener.onFling(e1, e2, velocityX, velocityY)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        for (GestureDetector.OnDoubleTapListener listener : doubleTapListeners()) {
            if (listener.onSingleTapConfirmed(event)) {
                return true;
            }
        }
        // Reaches the unhandled listener only if no view took the tap, either here or at
        // onSingleTapUp.
        return !_tapHandled && _unhandledOnDoubleTapListener != null
                && _unhandledOnDoubleTapListener.onSingleTapConfirmed(event);
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        for (GestureDetector.OnDoubleTapListener listener : doubleTapListeners()) {
            if (listener.onDoubleTap(event)) {
                return true;
            }
        }
        // Unlike the single tap, this does not consult _tapHandled.
        return _unhandledOnDoubleTapListener != null && _unhandledOnDoubleTapListener.onDoubleTap(event);
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        for (GestureDetector.OnDoubleTapListener listener : doubleTapListeners()) {
            if (listener.onDoubleTapEvent(event)) {
                return true;
            }
        }
        return _unhandledOnDoubleTapListener != null && _unhandledOnDoubleTapListener.onDoubleTapEvent(event);
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Scans the targets directly, not their gesture listeners; the first view that accepts
        // owns the scale until it ends.
        for (View view : _targets) {
            if (view instanceof ScaleGestureDetector.OnScaleGestureListener
                    && ((ScaleGestureDetector.OnScaleGestureListener) view).onScaleBegin(detector)) {
                _scaleTarget = (ScaleGestureDetector.OnScaleGestureListener) view;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        return _scaleTarget != null && _scaleTarget.onScale(detector);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (_scaleTarget != null) {
            _scaleTarget.onScaleEnd(detector);
            // Clearing the target lets scroll and fling resume within the same gesture.
            _scaleTarget = null;
        }
    }
}
