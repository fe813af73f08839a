package bravimex.hub.folioview.view;

import bravimex.hub.MainApplication;
import bravimex.hub.content.IScalableContent;
import bravimex.hub.folioview.gesture.HasOnDoubleTapListener;
import bravimex.hub.folioview.gesture.HasOnGestureListener;
import bravimex.hub.folioview.gesture.OnGestureListener;
import bravimex.hub.utils.factories.ScrollerFactory;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.OverScroller;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Scrolls and scales a content view in both directions. Views added to it go into the content
 * view with RelativeLayout params in unscaled units (size and left/top margins); they are laid out
 * multiplied by the current scale. The scrollable content is a grid of chunks (pages); with
 * snapping, a gesture ends on a chunk. Touches reach it only through the central gesture detector.
 */
public class ScrollView2D extends FrameLayout implements HasOnGestureListener, HasOnDoubleTapListener,
        ScaleGestureDetector.OnScaleGestureListener {

    /**
     * Told of every change of the scroll position.
     */
    public interface ScrollListener {
        void onScrollChanged(View view, int l, int t, int oldl, int oldt);
    }

    /**
     * Gets the taps on this view before it handles them itself.
     */
    public interface ScrollView2DGestureListener {
        boolean onSingleTapConfirmed(MotionEvent event);

        boolean onDoubleTap(MotionEvent event);
    }

    /**
     * NONE stops at the edges; ELASTIC lets a drag pass an edge by a quarter of the view and
     * springs back.
     */
    public enum OverscrollType {
        NONE, ELASTIC
    }

    /**
     * Along which direction a gesture ends on a chunk. A snapping view leaves gestures that start
     * across its direction to the views around it.
     */
    public enum SnappingType {
        NONE, HORIZONTAL_ONLY, VERTICAL_ONLY
    }

    /**
     * The edges of the visible area, for {@link #getChunkIndex(ViewportRegion)}.
     */
    public enum ViewportRegion {
        LEFT, RIGHT, TOP, BOTTOM
    }

    private static final int SNAP_DURATION_MS = 250;

    @Inject
    ScrollerFactory _scrollerFactory;

    private final OverScroller _scroller;
    private final ContentView _contentView;
    private final List<ScrollListener> _scrollListeners = new ArrayList<ScrollListener>();
    private final int[] _location = new int[2];
    private ScrollView2DGestureListener _gestureListener = null;

    private OverscrollType _horizontalOverscrollType = OverscrollType.ELASTIC;
    private SnappingType _snappingType = SnappingType.NONE;
    private boolean _scrollingEnabled = true;
    private boolean _scalingEnabled = true;
    private boolean _doubletapEnabled = true;

    private int _chunkWidth = 0;
    private int _chunkHeight = 0;
    private float _horizontalChunkCount = 1f;
    private float _verticalChunkCount = 1f;

    private float _anchorScale = 1f;
    private float _scale = 1f;
    private float _minScale = 1f;
    private float _defaultScale = 1f;
    private float _maxScale = 1f;

    /* State of the current gesture. */
    private boolean _gestureDecided = false;
    private boolean _gestureDeclined = false;
    private boolean _scrolledThisGesture = false;
    private boolean _flungThisGesture = false;

    private final Runnable _animationStep = new Runnable() {
        @Override
        public void run() {
            if (_scroller.computeScrollOffset()) {
                scrollTo(_scroller.getCurrX(), _scroller.getCurrY());
                postOnAnimation(this);
            } else {
                onScrollAnimationEnd();
            }
        }
    };

    private final OnGestureListener.SimpleOnGestureListener _onGestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent event) {
            // A touch stops a running animation where it is.
            removeCallbacks(_animationStep);
            _scroller.forceFinished(true);
            _gestureDecided = false;
            _gestureDeclined = false;
            _scrolledThisGesture = false;
            _flungThisGesture = false;
            return true;
        }

        @Override
        public ScrollDescriptor canScroll(Vector2D delta) {
            if (!_scrollingEnabled || _gestureDeclined) {
                return null;
            }
            SnappingType snapping = getEffectiveSnapping();
            if (!decideGesture(snapping, Math.abs(delta.x) >= Math.abs(delta.y))) {
                return null;
            }
            int dx = (snapping == SnappingType.VERTICAL_ONLY) ? 0 : delta.x;
            int dy = (snapping == SnappingType.HORIZONTAL_ONLY) ? 0 : delta.y;
            ScrollDescriptor sd = new ScrollDescriptor();
            sd.consumed = new Vector2D(inBoundsStep(getScrollX(), dx, getMaxScrollX()), inBoundsStep(getScrollY(), dy, getMaxScrollY()));
            sd.delta = new Vector2D(_horizontalOverscrollType == OverscrollType.ELASTIC ? dx : sd.consumed.x, dy);
            return sd;
        }

        @Override
        public Vector2D doScroll(Vector2D newScroll, Vector2D delta, ScrollDescriptor sd) {
            int overscrollX = (_horizontalOverscrollType == OverscrollType.ELASTIC) ? getWidth() / 4 : 0;
            int overscrollY = getHeight() / 4;
            int x = clamp(getScrollX() + newScroll.x, -overscrollX, getMaxScrollX() + overscrollX);
            int y = clamp(getScrollY() + newScroll.y, -overscrollY, getMaxScrollY() + overscrollY);
            Vector2D done = new Vector2D(x - getScrollX(), y - getScrollY());
            if (done.x != 0 || done.y != 0) {
                _scrolledThisGesture = true;
                scrollTo(x, y);
            }
            return done;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (!_scrollingEnabled || _gestureDeclined) {
                return false;
            }
            SnappingType snapping = getEffectiveSnapping();
            if (!decideGesture(snapping, Math.abs(velocityX) >= Math.abs(velocityY))) {
                return false;
            }
            int sx = getScrollX();
            int sy = getScrollY();
            int x = clamp(sx, 0, getMaxScrollX());
            int y = clamp(sy, 0, getMaxScrollY());
            if (snapping == SnappingType.HORIZONTAL_ONLY) {
                // A finger moving left (negative velocity) shows the next chunk.
                float chunk = _chunkWidth * _scale;
                x = getChunkPosition(velocityX < 0 ? (int) Math.floor(sx / chunk) + 1 : (int) Math.ceil(sx / chunk) - 1, true);
            } else if (snapping == SnappingType.VERTICAL_ONLY) {
                float chunk = _chunkHeight * _scale;
                y = getChunkPosition(velocityY < 0 ? (int) Math.floor(sy / chunk) + 1 : (int) Math.ceil(sy / chunk) - 1, false);
            } else {
                boolean canMove = (velocityX < 0 && sx < getMaxScrollX()) || (velocityX > 0 && sx > 0)
                        || (velocityY < 0 && sy < getMaxScrollY()) || (velocityY > 0 && sy > 0);
                if (!canMove) {
                    return false;
                }
                _flungThisGesture = true;
                _scroller.fling(sx, sy, -(int) velocityX, -(int) velocityY, 0, getMaxScrollX(), 0, getMaxScrollY());
                startAnimation();
                return true;
            }
            if (x == sx && y == sy && !_scrolledThisGesture) {
                return false;
            }
            _flungThisGesture = true;
            animateTo(x, y);
            return true;
        }

        @Override
        public boolean onUp(MotionEvent event) {
            if (!_flungThisGesture) {
                settle();
            }
            return false;
        }

        @Override
        public void onCancel() {
            settle();
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            return _gestureListener != null && _gestureListener.onSingleTapConfirmed(event);
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            if (_gestureListener != null && _gestureListener.onDoubleTap(event)) {
                return true;
            }
            if (!_doubletapEnabled || !_scalingEnabled || _maxScale <= _minScale) {
                return false;
            }
            // Zoomed in, a double tap goes back to the default scale; otherwise to the maximum.
            getLocationOnScreen(_location);
            scaleAround(_scale > _defaultScale ? _defaultScale : _maxScale, event.getX() - _location[0], event.getY() - _location[1]);
            setChildrenScalingFactor(null, true);
            settle();
            return true;
        }
    };

    public ScrollView2D(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _scroller = _scrollerFactory.createOverScroller(context);
        _contentView = new ContentView(context);
        super.addView(_contentView, -1, generateDefaultLayoutParams());
    }

    /**
     * Views go into the content view.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child == _contentView) {
            super.addView(child, index, params);
        } else {
            _contentView.addView(child, index, params);
        }
    }

    public RelativeLayout getContentView() {
        return _contentView;
    }

    public void addScrollListener(ScrollListener listener) {
        _scrollListeners.add(listener);
    }

    public void setHorizontalOverscrollType(OverscrollType overscrollType) {
        _horizontalOverscrollType = overscrollType;
    }

    public void setScalingEnabled(boolean enabled) {
        _scalingEnabled = enabled;
    }

    public void setDoubletapEnabled(boolean enabled) {
        _doubletapEnabled = enabled;
    }

    public void setScrollingEnabled(boolean enabled) {
        _scrollingEnabled = enabled;
    }

    public void setGestureListener(ScrollView2DGestureListener listener) {
        _gestureListener = listener;
    }

    /**
     * Sets the unscaled size of the content as a number of chunks of the given size. With
     * snapping, gestures end on chunk edges.
     */
    public void setDimensionsOfScrollableContent(SnappingType snappingType, int chunkWidth, float horizontalChunkCount,
                                                 int chunkHeight, float verticalChunkCount) {
        _snappingType = snappingType;
        _chunkWidth = chunkWidth;
        _horizontalChunkCount = horizontalChunkCount;
        _chunkHeight = chunkHeight;
        _verticalChunkCount = verticalChunkCount;
        layoutContent();
        requestLayout();
    }

    /**
     * Sets the anchor scale and the current scale, and passes both to the scalable content.
     *
     * @param viewport the visible rect in content coordinates, or null for the current one
     */
    public void setScalingFactor(float anchorScale, float scale, Rect viewport, boolean force) {
        _anchorScale = anchorScale;
        scaleAround(scale, 0, 0);
        setChildrenScalingFactor(viewport, force);
    }

    /**
     * Sets the limits of the scale that gestures may reach.
     *
     * @param applyDefaultScale whether the default scale is applied now
     */
    public void setScalingLimits(float minScale, float defaultScale, float maxScale, boolean applyDefaultScale) {
        _minScale = minScale;
        _defaultScale = defaultScale;
        _maxScale = maxScale;
        if (applyDefaultScale) {
            setScaleToDefault();
        }
    }

    /**
     * Goes back to the default scale, around the middle of the view, and onto a chunk.
     */
    public void setScaleToDefault() {
        if (_scale != _defaultScale) {
            scaleAround(_defaultScale, getWidth() / 2f, getHeight() / 2f);
            setChildrenScalingFactor(null, true);
            SnappingType snapping = getEffectiveSnapping();
            if (snapping == SnappingType.HORIZONTAL_ONLY) {
                scrollTo(getChunkPosition(Math.round(getScrollX() / (_chunkWidth * _scale)), true), getScrollY());
            } else if (snapping == SnappingType.VERTICAL_ONLY) {
                scrollTo(getScrollX(), getChunkPosition(Math.round(getScrollY() / (_chunkHeight * _scale)), false));
            }
        }
    }

    /**
     * Ends a running scroll animation at its end position.
     */
    public void finishAnimation() {
        removeCallbacks(_animationStep);
        if (!_scroller.isFinished()) {
            _scroller.abortAnimation();
            scrollTo(_scroller.getCurrX(), _scroller.getCurrY());
            onScrollAnimationEnd();
        }
    }

    /**
     * Scrolls to an unscaled position, multiplied by the current scale and kept within the content.
     */
    public void scrollToScaledPosition(int x, int y) {
        scrollTo(clamp(Math.round(x * _scale), 0, getMaxScrollX()), clamp(Math.round(y * _scale), 0, getMaxScrollY()));
    }

    /**
     * The index of the chunk at an edge of the visible area, within the chunk count. A pixel of
     * rounding at an edge does not count as the next chunk.
     */
    public int getChunkIndex(ViewportRegion region) {
        boolean horizontal = region == ViewportRegion.LEFT || region == ViewportRegion.RIGHT;
        float chunk = (horizontal ? _chunkWidth : _chunkHeight) * _scale;
        if (chunk <= 0) {
            return 0;
        }
        int position = horizontal ? getScrollX() : getScrollY();
        int size = horizontal ? getWidth() : getHeight();
        int index;
        if (region == ViewportRegion.LEFT || region == ViewportRegion.TOP) {
            index = (int) Math.floor((position + 1) / chunk);
        } else {
            index = (int) Math.floor((position + Math.max(size, 2) - 2) / chunk);
        }
        int count = (int) Math.ceil(horizontal ? _horizontalChunkCount : _verticalChunkCount);
        return clamp(index, 0, count - 1);
    }

    /* *** HasOnGestureListener, HasOnDoubleTapListener *** */

    @Override
    public OnGestureListener getOnGestureListener() {
        return _onGestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _onGestureListener;
    }

    /* *** OnScaleGestureListener *** */

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return _scalingEnabled && _maxScale > _minScale;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        getLocationOnScreen(_location);
        float scale = Math.max(_minScale, Math.min(_scale * detector.getScaleFactor(), _maxScale));
        scaleAround(scale, detector.getFocusX() - _location[0], detector.getFocusY() - _location[1]);
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        setChildrenScalingFactor(null, true);
        settle();
    }

    /* *** layout and scrolling *** */

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        _contentView.measure(MeasureSpec.makeMeasureSpec(getContentWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getContentHeight(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        _contentView.layout(0, 0, getContentWidth(), getContentHeight());
        if (_scroller.isFinished()) {
            int x = clamp(getScrollX(), 0, getMaxScrollX());
            int y = clamp(getScrollY(), 0, getMaxScrollY());
            if (x != getScrollX() || y != getScrollY()) {
                scrollTo(x, y);
            }
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        for (ScrollListener listener : new ArrayList<ScrollListener>(_scrollListeners)) {
            listener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    private int getContentWidth() {
        return Math.round(_chunkWidth * _horizontalChunkCount * _scale);
    }

    private int getContentHeight() {
        return Math.round(_chunkHeight * _verticalChunkCount * _scale);
    }

    private int getMaxScrollX() {
        return Math.max(0, getContentWidth() - getWidth());
    }

    private int getMaxScrollY() {
        return Math.max(0, getContentHeight() - getHeight());
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }

    /**
     * The part of a step that stays within the content, or moves back towards it.
     */
    private static int inBoundsStep(int position, int step, int max) {
        return clamp(position + step, Math.min(0, position), Math.max(max, position)) - position;
    }

    /**
     * The scroll position of a chunk, within the chunk count and the content.
     */
    private int getChunkPosition(int index, boolean horizontal) {
        int count = (int) Math.ceil(horizontal ? _horizontalChunkCount : _verticalChunkCount);
        float chunk = (horizontal ? _chunkWidth : _chunkHeight) * _scale;
        return clamp(Math.round(clamp(index, 0, count - 1) * chunk), 0, horizontal ? getMaxScrollX() : getMaxScrollY());
    }

    /**
     * Snapping holds only while a chunk fits in the view; zoomed in further, the content pans
     * freely.
     */
    private SnappingType getEffectiveSnapping() {
        if (_snappingType == SnappingType.HORIZONTAL_ONLY && _chunkWidth * _scale <= getWidth() + 1) {
            return SnappingType.HORIZONTAL_ONLY;
        }
        if (_snappingType == SnappingType.VERTICAL_ONLY && _chunkHeight * _scale <= getHeight() + 1) {
            return SnappingType.VERTICAL_ONLY;
        }
        return SnappingType.NONE;
    }

    /**
     * The first motion of a gesture decides whether this view takes part in it: a snapping view
     * leaves gestures across its direction.
     *
     * @return false when the view leaves the gesture
     */
    private boolean decideGesture(SnappingType snapping, boolean horizontalMotion) {
        if (!_gestureDecided) {
            _gestureDecided = true;
            _gestureDeclined = (snapping == SnappingType.HORIZONTAL_ONLY && !horizontalMotion)
                    || (snapping == SnappingType.VERTICAL_ONLY && horizontalMotion);
        }
        return !_gestureDeclined;
    }

    /**
     * Sets the scale, keeping the content point under the focus (view coordinates) in place.
     */
    private void scaleAround(float scale, float focusX, float focusY) {
        float ratio = scale / _scale;
        int x = Math.round((getScrollX() + focusX) * ratio - focusX);
        int y = Math.round((getScrollY() + focusY) * ratio - focusY);
        _scale = scale;
        layoutContent();
        scrollTo(clamp(x, 0, getMaxScrollX()), clamp(y, 0, getMaxScrollY()));
    }

    /**
     * Lays the content out at once, so that its views stand at the new scale before anyone asks.
     */
    private void layoutContent() {
        _contentView.measure(MeasureSpec.makeMeasureSpec(getContentWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getContentHeight(), MeasureSpec.EXACTLY));
        _contentView.layout(0, 0, getContentWidth(), getContentHeight());
    }

    private Rect getVisibleContentRect() {
        return new Rect(getScrollX(), getScrollY(), getScrollX() + getWidth(), getScrollY() + getHeight());
    }

    private void setChildrenScalingFactor(Rect viewport, boolean force) {
        Rect visible = (viewport != null) ? viewport : getVisibleContentRect();
        for (int i = 0; i < _contentView.getChildCount(); i++) {
            View child = _contentView.getChildAt(i);
            if (child instanceof IScalableContent) {
                ((IScalableContent) child).setScalingFactor(_anchorScale, _scale, visible, force);
            }
        }
    }

    /**
     * Ends a gesture: onto the nearest chunk when snapping, else back within the content.
     */
    private void settle() {
        int x = clamp(getScrollX(), 0, getMaxScrollX());
        int y = clamp(getScrollY(), 0, getMaxScrollY());
        SnappingType snapping = getEffectiveSnapping();
        if (snapping == SnappingType.HORIZONTAL_ONLY) {
            x = getChunkPosition(Math.round(getScrollX() / (_chunkWidth * _scale)), true);
        } else if (snapping == SnappingType.VERTICAL_ONLY) {
            y = getChunkPosition(Math.round(getScrollY() / (_chunkHeight * _scale)), false);
        }
        animateTo(x, y);
    }

    private void animateTo(int x, int y) {
        if (x == getScrollX() && y == getScrollY()) {
            onScrollAnimationEnd();
            return;
        }
        _scroller.startScroll(getScrollX(), getScrollY(), x - getScrollX(), y - getScrollY(), SNAP_DURATION_MS);
        startAnimation();
    }

    private void startAnimation() {
        removeCallbacks(_animationStep);
        postOnAnimation(_animationStep);
    }

    /**
     * Zoomed in, the scalable content learns the new visible rect, to render it sharply.
     */
    private void onScrollAnimationEnd() {
        if (_scale > _defaultScale) {
            Rect visible = getVisibleContentRect();
            for (int i = 0; i < _contentView.getChildCount(); i++) {
                View child = _contentView.getChildAt(i);
                if (child instanceof IScalableContent) {
                    ((IScalableContent) child).setViewportWhenScaled(visible, false);
                }
            }
        }
    }

    /**
     * Lays its views out at their params multiplied by the scale, ignoring the RelativeLayout
     * rules; a negative size fills the content.
     */
    private class ContentView extends RelativeLayout {

        ContentView(Context context) {
            super(context);
        }

        /**
         * A scalable view starts at the current scale.
         */
        @Override
        public void addView(View child, int index, ViewGroup.LayoutParams params) {
            super.addView(child, index, params);
            if (child instanceof IScalableContent) {
                ((IScalableContent) child).setScalingFactor(_anchorScale, _scale, getVisibleContentRect(), true);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                child.measure(MeasureSpec.makeMeasureSpec(scaledEnd(lp.leftMargin, lp.width, width) - scaled(lp.leftMargin), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(scaledEnd(lp.topMargin, lp.height, height) - scaled(lp.topMargin), MeasureSpec.EXACTLY));
            }
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() != GONE) {
                    MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                    child.layout(scaled(lp.leftMargin), scaled(lp.topMargin),
                            scaledEnd(lp.leftMargin, lp.width, r - l), scaledEnd(lp.topMargin, lp.height, b - t));
                }
            }
        }

        private int scaled(int value) {
            return Math.round(value * _scale);
        }

        private int scaledEnd(int margin, int size, int fill) {
            return (size >= 0) ? Math.round((margin + size) * _scale) : fill;
        }
    }
}
