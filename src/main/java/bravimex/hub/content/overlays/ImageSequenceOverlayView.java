/*
 * Shows an image sequence by keeping at most three decoded frames and feeding the wanted frame
 * index through a small pipeline. showFrame records _wantedFrame, requestDecode hands one frame at
 * a time to _decodeRunnable on the executor, the result waits in the next slot, and onDraw swaps
 * it in and moves the outgoing bitmap to the swap slot for the following decode to reuse.
 * Playback, drags and taps only move _wantedFrame, so when decoding lags, frames are skipped
 * rather than queued. The lifecycle delegate enables decoding near and in view and frees the
 * bitmaps further away.
 */
package bravimex.hub.content.overlays;

import bravimex.hub.MainApplication;
import bravimex.hub.analytics.overlays.ITrackableOverlay;
import bravimex.hub.analytics.overlays.OverlayTracker;
import bravimex.hub.content.delegates.IContentLifecycle;
import bravimex.hub.foliomodel.Asset;
import bravimex.hub.foliomodel.Dimension;
import bravimex.hub.foliomodel.ImageSequenceOverlay;
import bravimex.hub.foliomodel.Overlay;
import bravimex.hub.foliomodel.parser.OverlayType;
import bravimex.hub.folioview.controller.WindowLocation;
import bravimex.hub.folioview.gesture.HasOnDoubleTapListener;
import bravimex.hub.folioview.gesture.HasOnGestureListener;
import bravimex.hub.folioview.gesture.OnGestureListener;
import bravimex.hub.image.BitmapFactory;
import bravimex.hub.model.Article;
import bravimex.hub.model.Orientation;
import bravimex.hub.signal.SignalFactory;
import bravimex.hub.utils.ActivityLifecycleService;
import bravimex.hub.utils.BitmapUtils;
import bravimex.hub.utils.UiUtils;
import bravimex.hub.utils.concurrent.BackgroundExecutor;
import bravimex.hub.utils.concurrent.ThreadUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * Plays a sequence of images, one frame at a time, at the overlay's frames per second: on its own
 * when it auto-starts, and on a tap when taps are enabled. A horizontal drag turns the frames by
 * hand. Frames are decoded on the background executor into two reused bitmaps and swapped in by
 * onDraw, as AudioOverlayView does; the frame slots are only touched under _swapLock.
 */
public class ImageSequenceOverlayView extends View implements IOverlayView, ITrackableOverlay, HasOnGestureListener,
        HasOnDoubleTapListener {

    /**
     * Injected in the constructor before the lifecycle delegate is built from _executor and
     * _signalFactory.
     */
    @Inject ThreadUtils _threadUtils;
    @Inject BackgroundExecutor _executor;
    @Inject BitmapFactory _bitmapFactory;
    @Inject SignalFactory _signalFactory;

    private final Article _article;
    private final ImageSequenceOverlay _overlay;
    /**
     * A copy of the orientation's assets, empty when there are none, so reversing it leaves the
     * overlay's own list as it was.
     */
    private final List<Asset> _frames;
    private final int _memoryEstimate;
    private final OverlayTracker _tracker;
    private final OverlayLifecycleDelegate _lifecycle;

    /* Frame slots, guarded by _swapLock. A frame index of -1 means none. */
    private final Object _swapLock = new Object();
    /**
     * Each slot is an Options whose inBitmap holds decoded pixels: current is on screen, next is
     * decoded and waits for onDraw, swap is the old current waiting to be decoded into.
     */
    private android.graphics.BitmapFactory.Options _currentOptions = null;
    private int _currentFrame = -1;
    private android.graphics.BitmapFactory.Options _nextOptions = null;
    private int _nextFrame = -1;
    private android.graphics.BitmapFactory.Options _swapOptions = null;
    /**
     * Index of the frame the executor is decoding; a new decode can only start while it is -1.
     */
    private int _decodingFrame = -1;
    /** The frame to show; it is decoded as soon as the slots allow. */
    private int _wantedFrame = 0;
    /**
     * Set by enable; decode results that arrive while it is false are recycled, and onDraw draws
     * nothing.
     */
    private boolean _enabled = false;

    /* Playback, on the UI thread. */
    private boolean _playing = false;
    /**
     * Passes still to play before the sequence stops, or -1 to play without end.
     */
    private int _passesLeft = 0;
    /**
     * Drag distance not yet turned into frames; after doScroll it is less than one frame width
     * either way.
     */
    private float _dragDistance = 0;

    private final Rect _canvasRect = new Rect();

    public ImageSequenceOverlayView(Article article, ImageSequenceOverlay overlay, Context context, Orientation orientation,
                                    BitmapUtils bitmapUtils, ActivityLifecycleService lifecycleService) {
        super(context);
        // Must run before the lifecycle delegate below, which takes _executor and _signalFactory.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _overlay = overlay;

        List<Asset> frames = orientation == Orientation.PORTRAIT ? overlay.portraitAssets : overlay.landscapeAssets;
        _frames = frames == null ? new ArrayList<Asset>() : new ArrayList<Asset>(frames);
        // Reversed before anything reads the list, so every index used later is in play order.
        if (overlay.reverseImageOrder) {
            Collections.reverse(_frames);
        }

        // At most two frames are held: the one on screen and the next one.
        Dimension size = _frames.isEmpty() ? null : _frames.get(0).size;
        // Example: ten frames whose first is 100 by 100 count min(10, 2) = 2 bitmaps of that size;
        // a single frame counts one, and no frames or no size count 0. The first frame's size
        // stands for all.
        _memoryEstimate = size == null ? 0 : Math.min(_frames.size(), 2) * bitmapUtils.getEstimatedBitmapSizeInBytes(size.width, size.height);

        if (overlay.contentDescriptionForAutomation != null) {
            setContentDescription(overlay.contentDescriptionForAutomation);
        }

        _tracker = new OverlayTracker(overlay, article, OverlayType.IMAGE_SEQUENCE);

        // The delegate gets the auto start settings and calls onAutoStart; play is posted to the
        // UI thread because the playback fields live there.
        _lifecycle = new OverlayLifecycleDelegate(this, overlay.autoStart, overlay.autoStartDelay, _executor, lifecycleService, _signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                // Near as well as in view enables, so the wanted frame can be decoded before the
                // overlay scrolls in; far, outside and exit-far disable.
                enable(true);
                _tracker.trackView();
            }

            @Override
            public void onNear(int distance, WindowLocation windowLocation) {
                super.onNear(distance, windowLocation);
                enable(true);
            }

            @Override
            public void onFar(int distance, WindowLocation windowLocation) {
                super.onFar(distance, windowLocation);
                enable(false);
            }

            @Override
            public void onOutside() {
                super.onOutside();
                enable(false);
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                enable(false);
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                // Losing focus stops playback but keeps the decoded frames.
                _threadUtils.runOnUiThread(_stopRunnable);
            }

            @Override
            public void onAutoStart() {
                super.onAutoStart();
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _tracker.trackStart(true);
                        play();
                    }
                });
            }

            @Override
            public IContentLifecycle.ReadyState getReadyState() {
                // Reports FULL whether or not a frame has been decoded yet.
                return IContentLifecycle.ReadyState.FULL;
            }
        };
    }

    // MARK: - Frames

    /**
     * Enabling lifts this view's visibility blocker and decodes the wanted frame; disabling stops
     * playback, blocks the view and recycles the frames.
     */
    private void enable(boolean enable) {
        // Slot changes happen under the lock; the blocker and the stop are done after it is
        // released.
        synchronized (_swapLock) {
            // Repeated calls with the same value do nothing, so the lifecycle callbacks may call
            // this freely.
            if (_enabled == enable) {
                return;
            }
            _enabled = enable;
            if (enable) {
                requestDecode();
            } else {
                // Frees all three bitmaps; resetting the frame indices to -1 makes the next enable
                // decode _wantedFrame again, so the position survives. A decode already running
                // keeps its index and recycles its result when it ends.
                recycle(_currentOptions);
                recycle(_nextOptions);
                recycle(_swapOptions);
                _currentOptions = _nextOptions = _swapOptions = null;
                _currentFrame = _nextFrame = -1;
            }
        }

        if (enable) {
            _lifecycle.removeVisibilityBlocker(this);
        } else {
            _lifecycle.addVisibilityBlocker(this);
            // Disabling also stops playback, on the UI thread where the play state is kept.
            _threadUtils.runOnUiThread(_stopRunnable);
        }
    }

    private static void recycle(android.graphics.BitmapFactory.Options options) {
        if (options != null && options.inBitmap != null) {
            options.inBitmap.recycle();
        }
    }

    /**
     * Only records the wish: while a decode runs or a frame waits to be swapped in, later calls
     * overwrite _wantedFrame and only the last one is decoded.
     */
    private void showFrame(int frame) {
        synchronized (_swapLock) {
            _wantedFrame = frame;
            requestDecode();
        }
    }

    /**
     * Starts one decode at a time, and only once the decoded frame before it was swapped in.
     */
    private void requestDecode() {
        // Needs the view enabled, no decode running, the next slot empty, a frame not already on
        // screen and an index within the list. Example: with frame 3 on screen and frame 4 waiting
        // in next, a request for 5 waits until onDraw swaps 4 in.
        if (_enabled && _decodingFrame == -1 && _nextOptions == null && _wantedFrame != _currentFrame
                && _wantedFrame >= 0 && _wantedFrame < _frames.size()) {
            // Claimed under the lock before the executor runs, so a second call cannot start a
            // parallel decode.
            _decodingFrame = _wantedFrame;
            _executor.execute(_decodeRunnable);
        }
    }

    private final Runnable _decodeRunnable = new Runnable() {
        @Override
        public void run() {
            int frame;
            android.graphics.BitmapFactory.Options swapOptions;
            synchronized (_swapLock) {
                frame = _decodingFrame;
                // The swap slot is taken out under the lock, so onDraw cannot recycle or hand out
                // that bitmap while it is decoded into.
                swapOptions = _swapOptions;
                _swapOptions = null;
            }

            // Decodes outside the lock, passing the reused Options, which are null for the first
            // decodes after enabling.
            android.graphics.BitmapFactory.Options options = _bitmapFactory.decodeAssetWithoutBitmapPool(_article, _overlay,
                    _lifecycle.getLifecycleState(), _frames.get(frame), swapOptions);

            synchronized (_swapLock) {
                _decodingFrame = -1;
                // A view disabled during the decode gets no frame: the bitmap is recycled at once.
                if (_enabled) {
                    _nextOptions = options;
                    _nextFrame = frame;
                    // Posts an invalidate so onDraw, on the UI thread, swaps the new frame in.
                    UiUtils.postInvalidateWithCompatibility(ImageSequenceOverlayView.this);
                } else {
                    recycle(options);
                }
            }
        }
    };

    @Override
    public void onDraw(Canvas canvas) {
        synchronized (_swapLock) {
            if (_nextOptions != null) {
                // The frame that leaves the screen is decoded into next.
                recycle(_swapOptions);
                _swapOptions = _currentOptions;
                _currentOptions = _nextOptions;
                _currentFrame = _nextFrame;
                _nextOptions = null;
                _nextFrame = -1;
                // The next slot is free again, so a frame asked for during the last decode starts
                // decoding now.
                requestDecode();
            }

            Bitmap bitmap = _currentOptions == null ? null : _currentOptions.inBitmap;
            // Nothing is drawn while disabled or before the first frame arrives.
            if (bitmap != null && _enabled) {
                // Fit the frame in the view, centred.
                float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
                int width = Math.round(bitmap.getWidth() * scale);
                int height = Math.round(bitmap.getHeight() * scale);
                int x = (getWidth() - width) / 2;
                int y = (getHeight() - height) / 2;
                _canvasRect.set(x, y, x + width, y + height);
                canvas.drawBitmap(bitmap, null, _canvasRect, null);
            }
        }
    }

    // MARK: - Playback

    /**
     * Plays from the current frame, or from the first when resting on the last. A negative loop count plays without end; otherwise the
     * sequence plays loopCount more times after the first pass, then rests on the last frame or
     * goes back to the first.
     */
    private void play() {
        // One frame or fewer has nothing to play, and a rate of zero or less has no frame
        // interval.
        if (_frames.size() < 2 || _overlay.framesPerSecond <= 0) {
            return;
        }
        int wanted;
        synchronized (_swapLock) {
            wanted = _wantedFrame;
        }
        // Checks the wanted frame rather than the one on screen, since that is what playback
        // advances.
        if (wanted >= _frames.size() - 1) {
            showFrame(0);
        }
        _playing = true;
        // Example: loopCount 0 gives one pass, 2 gives three, and a negative count gives -1, which
        // _playRunnable never decrements.
        _passesLeft = _overlay.loopCount < 0 ? -1 : _overlay.loopCount + 1;
        // Removing first keeps a single timer when play is called while already playing.
        removeCallbacks(_playRunnable);
        postDelayed(_playRunnable, frameInterval());
    }

    private void stop() {
        _playing = false;
        removeCallbacks(_playRunnable);
    }

    private long frameInterval() {
        // Milliseconds per frame, e.g. 100 ms at 10 frames per second.
        return Math.round(1000 / _overlay.framesPerSecond);
    }

    /**
     * Kept as a field so other threads can hand stop to the UI thread.
     */
    private final Runnable _stopRunnable = new Runnable() {
        @Override
        public void run() {
            stop();
        }
    };

    /**
     * Each run advances from the wanted frame, so the pace follows the timer even when decoding
     * falls behind.
     */
    private final Runnable _playRunnable = new Runnable() {
        @Override
        public void run() {
            if (!_playing) {
                return;
            }
            int next;
            synchronized (_swapLock) {
                next = _wantedFrame + 1;
            }
            // Trace with five frames and loopCount 1, so two passes: the first reach of index 5
            // leaves one pass and wraps to 0, the second leaves none and stops.
            if (next >= _frames.size()) {
                // A pass ends on the last frame.
                if (_passesLeft > 0) {
                    _passesLeft--;
                }
                if (_passesLeft == 0) {
                    stop();
                    if (!_overlay.autoPlayStopAtLast) {
                        // Without autoPlayStopAtLast the sequence returns to frame 0 when it
                        // stops.
                        showFrame(0);
                    }
                    return;
                }
                next = 0;
            }
            showFrame(next);
            postDelayed(this, frameInterval());
        }
    };

    // MARK: - Gestures

    private boolean isInView() {
        return _lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW;
    }

    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // A new touch starts a new drag; the touch is claimed only in view and left to the
            // page otherwise.
            _dragDistance = 0;
            return isInView();
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (!_overlay.tapEnabled || !isInView()) {
                return false;
            }
            // Reports the manual start to the lifecycle delegate before toggling playback.
            _lifecycle.manuallyStart();
            if (_playing) {
                stop();
            } else {
                _tracker.trackStart(false);
                play();
            }
            return true;
        }

        /**
         * A horizontal drag turns the frames: a drag across the whole view passes every frame once.
         */
        @Override
        public ScrollDescriptor canScroll(Vector2D delta) {
            // Only the horizontal part is consumed, so vertical movement still reaches the page.
            if (!_overlay.swipeEnabled || !isInView() || _frames.size() < 2) {
                return null;
            }
            ScrollDescriptor sd = new ScrollDescriptor();
            sd.consumed = new Vector2D(delta.x, 0);
            sd.delta = new Vector2D(sd.consumed);
            return sd;
        }

        @Override
        public Vector2D doScroll(Vector2D newScroll, Vector2D delta, ScrollDescriptor sd) {
            // Dragging takes over from playback.
            stop();
            _dragDistance += newScroll.x;
            // Example: a 300 pixel view with 10 frames gives 30 pixels a frame; a 75 pixel drag
            // steps 2 frames and keeps 15. The cast truncates toward zero, so a negative drag
            // steps back and keeps a negative remainder.
            float frameWidth = Math.max(1f, (float) getWidth() / _frames.size());
            int steps = (int) (_dragDistance / frameWidth);
            if (steps != 0) {
                _dragDistance -= steps * frameWidth;
                int frame;
                synchronized (_swapLock) {
                    frame = _wantedFrame + steps;
                }
                if (_overlay.circularViewEnabled) {
                    // Wraps both ways: with 10 frames, -2 becomes 8 and 11 becomes 1; without
                    // circular view the index is clamped to 0..9.
                    frame = ((frame % _frames.size()) + _frames.size()) % _frames.size();
                } else {
                    frame = Math.max(0, Math.min(frame, _frames.size() - 1));
                }
                showFrame(frame);
            }
            // Reports the horizontal movement as used up.
            return new Vector2D(newScroll.x, 0);
        }
    };

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        // The same listener serves single and double taps.
        return _gestureListener;
    }

    // MARK: - IOverlayView, ITrackableOverlay

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycle;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // Returns false for any layer type and leaves the view's layer as it is.
        return false;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        // Matches enable: frames are held only near or in view, so every other state counts 0.
        switch (state) {
            case NEAR:
            case IN_VIEW:
                return _memoryEstimate;
            default:
                return 0;
        }
    }
}
