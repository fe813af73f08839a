/*
 * Draws an audio overlay's progress artwork and starts or pauses its playback on tap. The
 * constructor picks the play and pause frame lists for the current orientation and attaches to a
 * matching AudioPlayable held by MediaPlaybackManager, or creates one. The lifecycle delegate
 * turns progress updates on when the overlay is near or in view, and off when it moves far or
 * outside. While updates are on, each progress report picks a frame, the background decode
 * runnable decodes it, and onDraw swaps it in and draws it. The next, current and swap frame state
 * is shared across threads and is guarded by _swapLock.
 */
package bravimex.hub.content.overlays;

import bravimex.hub.analytics.overlays.ITrackableOverlay;
import bravimex.hub.analytics.overlays.OverlayTracker;
import bravimex.hub.content.IPlayableContent;
import bravimex.hub.content.MediaPlaybackManager;
import bravimex.hub.content.delegates.IContentLifecycle;
import bravimex.hub.content.delegates.IPlayable;
import bravimex.hub.content.overlays.binding.IOverlayActionTarget;
import bravimex.hub.content.overlays.binding.OverlayBindingActionService;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.foliomodel.Asset;
import bravimex.hub.foliomodel.AudioOverlay;
import bravimex.hub.foliomodel.Dimension;
import bravimex.hub.foliomodel.OnEventOverlayBinding;
import bravimex.hub.foliomodel.Overlay;
import bravimex.hub.foliomodel.OverlayAction;
import bravimex.hub.foliomodel.parser.OverlayType;
import bravimex.hub.folioview.controller.WindowLocation;
import bravimex.hub.folioview.gesture.HasOnDoubleTapListener;
import bravimex.hub.folioview.gesture.HasOnGestureListener;
import bravimex.hub.folioview.gesture.OnGestureListener;
import bravimex.hub.model.Article;
import bravimex.hub.model.Orientation;
import bravimex.hub.signal.SignalFactory;
import bravimex.hub.utils.ActivityLifecycleService;
import bravimex.hub.utils.BitmapUtils;
import bravimex.hub.utils.MediaUtils;
import bravimex.hub.utils.UiUtils;
import bravimex.hub.utils.concurrent.BackgroundExecutor;
import bravimex.hub.utils.concurrent.ThreadUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

public class AudioOverlayView extends View implements ITrackableOverlay, IPlayableContent, IOverlayView, IOverlayActionTarget, HasOnDoubleTapListener,
        HasOnGestureListener {
    /**
     * Options whose inBitmap is the frame onDraw draws now; _currentAsset is the asset it was
     * decoded from.
     */
    private BitmapFactory.Options _currentOptions = null;
    private Asset _currentAsset = null;
    /**
     * Set by the decode runnable and promoted to current in onDraw. _nextAsset is set as soon as a
     * decode is scheduled, so a non-null next asset or options means a frame is still in flight.
     */
    private BitmapFactory.Options _nextOptions = null;
    private Asset _nextAsset = null;
    /**
     * The frame that was current before the last swap, kept so the next decode can take it; the
     * decode runnable clears this field when it takes it.
     */
    private BitmapFactory.Options _swapOptions = null;
    /**
     * Guards the next, current and swap fields and _pendingProgressUpdate; onDraw, the progress
     * listener, the decode runnable and enableProgressUpdates all take it.
     */
    private final Object _swapLock = new Object();

    /**
     * Reused by every onDraw call instead of allocating a Rect per frame.
     */
    private final Rect _canvasRect = new Rect();

    /**
     * Holds only the newest progress report that arrived while a frame was in flight; onDraw
     * replays it after the swap.
     */
    private PendingProgressUpdate _pendingProgressUpdate = null;

    private final Article _article;
    private final AudioOverlay _overlay;
    private final ThreadUtils _threadUtils;
    private final bravimex.hub.image.BitmapFactory _bitmapFactory;
    private final BackgroundExecutor _executor;

    private final OverlayLifecycleDelegate _lifecycle;
    private final OnGestureListener.SimpleOnGestureListener _gestureListener;

    private final List<Asset> _playAssets;
    private final List<Asset> _pauseAssets;
    /**
     * Fixed at construction from the pause frames; reported only in the NEAR and IN_VIEW states.
     */
    private final int _memoryEstimate;

    /**
     * Either shared with MediaPlaybackManager's background or focus content, or created here for
     * this view alone.
     */
    private AudioPlayable _audioPlayable = null;

    private boolean _progressUpdatesEnabled = false;

    public AudioOverlayView(Context context,
                       Article article,
                       AudioOverlay overlay,
                       Orientation orientation,
                       OverlayBindingActionService bindingActionService,
                       BackgroundExecutor executor,
                       ActivityLifecycleService lifecycleService,
                       ThreadUtils threadUtils,
                       MediaUtils mediaUtils,
                       MediaPlaybackManager mediaPlaybackManager,
                       bravimex.hub.image.BitmapFactory bitmapFactory,
                       BitmapUtils bitmapUtils,
                       SignalFactory signalFactory) {
        super(context);

        _article = article;
        _overlay = overlay;
        _threadUtils = threadUtils;
        _bitmapFactory = bitmapFactory;
        _executor = executor;

        setContentDescription(_overlay.contentDescriptionForAutomation);

        // Only portrait and landscape have frame lists; any other orientation fails construction.
        switch (orientation) {
            case PORTRAIT:
                _playAssets = _overlay.portraitPlayAssets;
                _pauseAssets = _overlay.portraitPauseAssets;
                break;

            case LANDSCAPE:
                _playAssets = _overlay.landscapePlayAssets;
                _pauseAssets = _overlay.landscapePauseAssets;
                break;

            default:
                throw new IllegalArgumentException("Unsupported orientation " + orientation + " for overlay " + _overlay.id);
        }

        // At most two bitmaps of the first pause asset's size are counted. For example, five pause
        // assets count 2 times the per-bitmap estimate, and one counts once; no size on the first
        // asset gives 0.
        if (_pauseAssets == null || _pauseAssets.isEmpty()) {
            _memoryEstimate = 0;
        } else {
            Dimension assetSize = _pauseAssets.get(0).size;
            _memoryEstimate = assetSize == null
                    ? 0
                    : Math.min(_pauseAssets.size(), 2) * bitmapUtils.getEstimatedBitmapSizeInBytes(assetSize.width, assetSize.height);
        }

        // A match needs both the article id and the overlay id to be equal. Background overlays
        // look at the background playable, others at the current focus content, so a rebuilt view
        // reuses the same AudioPlayable and its state.
        if (_overlay.continuePlayingInBackground) {
            AudioPlayable backgroundAudioPlayable = mediaPlaybackManager.getBackgroundAudioPlayable();

            if (backgroundAudioPlayable != null) {
                if (backgroundAudioPlayable.getArticle().getId().equals(_article.getId())
                        && backgroundAudioPlayable.getAudioOverlay().id.equals(_overlay.id)) {
                    _audioPlayable = backgroundAudioPlayable;
                }
            }
        } else {
            IPlayableContent focusContent = mediaPlaybackManager.getFocusContent();

            if (focusContent instanceof AudioPlayable) {
                if (((AudioPlayable) focusContent).getArticle().getId().equals(_article.getId())
                        && ((AudioPlayable) focusContent).getAudioOverlay().id.equals(_overlay.id)) {
                    _audioPlayable = (AudioPlayable) focusContent;
                }
            }
        }

        // No matching playable was found, so a new one gets its own tracker and the pause frame
        // count.
        if (_audioPlayable == null) {
            OverlayTracker tracker = new OverlayTracker(overlay, article, OverlayType.AUDIO);
            int pauseAssetCount = _pauseAssets == null ? 0 : _pauseAssets.size();
            _audioPlayable = new AudioPlayable(_article, _overlay, pauseAssetCount, tracker, threadUtils, mediaUtils, mediaPlaybackManager);
        }

        // Progress updates are enabled in the in-view and near states and disabled in the far,
        // outside and exit-far states. This is what loads and frees the frame bitmaps.
        _lifecycle = new OverlayLifecycleDelegate(this, bindingActionService, _overlay.autoStart, _overlay.autoStartDelay, executor, lifecycleService,
                signalFactory) {
            @Override
            public void onInView() {
                super.onInView();

                enableProgressUpdates(true);
            }

            @Override
            public void onNear(int secondsUntilInView, WindowLocation windowLocation) {
                super.onNear(secondsUntilInView, windowLocation);

                enableProgressUpdates(true);
            }

            @Override
            public void onFar(int secondsUntilInView, WindowLocation windowLocation) {
                super.onFar(secondsUntilInView, windowLocation);

                enableProgressUpdates(false);
            }

            @Override
            public void onOutside() {
                super.onOutside();

                enableProgressUpdates(false);
            }

            @Override
            public void onExitFar() {
                super.onExitFar();

                enableProgressUpdates(false);
            }

            // Unless playback may continue in the background, losing focus resets and releases the
            // player.
            @Override
            public void onUnfocus() {
                super.onUnfocus();

                if (!_overlay.continuePlayingInBackground) {
                    _audioPlayable.getPlayDelegate().reset();
                    _audioPlayable.getPlayDelegate().release();
                }
            }

            // Starts only when progress is zero or less, so auto-start does not restart audio that
            // has already played. Tracking the start comes before play, and both run on the UI
            // thread.
            @Override
            public void onAutoStart() {
                super.onAutoStart();

                if (_audioPlayable.getProgress() <= 0) {
                    if (!_threadUtils.isMainThread()) {
                        _threadUtils.postOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _audioPlayable.getTracker().trackStart(true);
                                _audioPlayable.getPlayDelegate().play();
                            }
                        }, 0, false);
                    } else {
                        _audioPlayable.getTracker().trackStart(true);
                        _audioPlayable.getPlayDelegate().play();
                    }
                }
            }

            @Override
            public IContentLifecycle.ReadyState getReadyState() {
                return IContentLifecycle.ReadyState.FULL;
            }

            // While audio is playing, the blocker is refused and false is returned, so disabling
            // progress updates during playback adds no blocker.
            @Override
            public boolean addVisibilityBlocker(Object blocker) {
                if (_audioPlayable.getPlayDelegate().getPlayState() == IPlayable.PlayState.PLAYING) {
                    return false;
                } else {
                    return super.addVisibilityBlocker(blocker);
                }
            }
        };

        // Taps are handled only while the overlay is in view.
        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true only in view claims the gesture then; in any other state the
                // touch is left to other handlers.
                return _lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (_lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
                    // Marks a manual start before the tap toggles playback.
                    _lifecycle.manuallyStart();

                    IPlayable playDelegate = _audioPlayable.getPlayDelegate();

                    // Paused or reset starts playback, and playing pauses it. Any other state
                    // throws instead of being ignored.
                    switch (playDelegate.getPlayState()) {
                        case PAUSED:
                        case RESET:
                            DpsLog.d(DpsLogCategory.AUDIO, "onSingleTapConfirmed: playing audio overlay %s", _overlay.id);

                            playDelegate.play();
                            break;

                        case PLAYING:
                            DpsLog.d(DpsLogCategory.AUDIO, "onSingleTapConfirmed: pausing audio overlay %s", _overlay.id);

                            playDelegate.pause();
                            break;

                        default:
                            throw new IllegalStateException("Unhandled play state: " + playDelegate.getPlayState());
                    }

                    return true;
                } else {
                    return false;
                }
            }
        };
    }

    /**
     * Guarded by _progressUpdatesEnabled, so repeated calls with the same value do nothing.
     */
    private void enableProgressUpdates(boolean enable) {
        if (enable) {
            if (!_progressUpdatesEnabled) {
                _progressUpdatesEnabled = true;

                _lifecycle.removeVisibilityBlocker(this);

                // Only listen for progress updates if we're actually alternating animations.
                if ((_playAssets != null && _playAssets.size() > 0) || (_pauseAssets != null && _pauseAssets.size() > 0)) {
                    // The listener is set only if at least one frame list has entries, so an
                    // overlay without artwork gets no progress callbacks.
                    _audioPlayable.setProgressListener(_progressListener);
                }
            }
        } else {
            if (_progressUpdatesEnabled) {
                _progressUpdatesEnabled = false;

                // The override above refuses this while audio is playing.
                _lifecycle.addVisibilityBlocker(this);

                _audioPlayable.setProgressListener(null);

                // Drops and recycles the decoded frames under the lock, so onDraw or a finishing
                // decode cannot touch a bitmap while it is recycled here.
                synchronized (_swapLock) {
                    _nextAsset = null;

                    if (_nextOptions != null) {
                        if (_nextOptions.inBitmap != null) {
                            _nextOptions.inBitmap.recycle();
                            _nextOptions = null;
                        }
                    }

                    _nextOptions = null;

                    _currentAsset = null;

                    if (_currentOptions != null) {
                        if (_currentOptions.inBitmap != null) {
                            _currentOptions.inBitmap.recycle();
                            _currentOptions = null;
                        }
                    }

                    _currentOptions = null;

                    if (_swapOptions != null) {
                        if (_swapOptions.inBitmap != null) {
                            _swapOptions.inBitmap.recycle();
                            _swapOptions = null;
                        }
                    }
                }
            }
        }
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycle;
    }

    @Override
    public IPlayable getPlayDelegate() {
        return _audioPlayable.getPlayDelegate();
    }

    @Override
    public OverlayTracker getTracker() {
        return _audioPlayable.getTracker();
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Matches when frames are kept: updates are on in NEAR and IN_VIEW, and bitmaps are freed in
     * the other states, which report 0.
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        switch (lifecycleState) {
            case NEAR:
            case IN_VIEW:
                return _memoryEstimate;

            default:
                return 0;
        }
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    /**
     * The action always runs on the UI thread, even when called from elsewhere, and the delegate
     * is told it is done only after the playable has handled it.
     */
    @Override
    public void executeAction(final OverlayAction action, final ExecutionDelegate delegate, final OnEventOverlayBinding.Type triggeringEvent) {
        _threadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                _audioPlayable.executeAction(action, delegate, triggeringEvent);

                delegate.done();
            }
        }, 0, false);
    }

    /**
     * Swaps in a freshly decoded frame, if there is one, before drawing. The whole method runs
     * under _swapLock, so the bitmap being drawn cannot be recycled at the same time.
     */
    @Override
    public void onDraw(Canvas canvas) {
        Bitmap swapBitmap = null;

        synchronized (_swapLock) {
            if (_nextOptions != null) {
                swapBitmap = _nextOptions.inBitmap;

                // The old current frame becomes the swap frame, so the next decode can take it.
                _swapOptions = _currentOptions;
                _currentOptions = _nextOptions;
                _currentAsset = _nextAsset;

                _nextOptions = null;
                _nextAsset = null;

                // Replays a report that came in while this frame was in flight. The lock is
                // re-entrant, and next is now null, so the listener gets past its in-flight check
                // and may schedule the next decode.
                if (_pendingProgressUpdate != null) {
                    _progressListener.onProgress(_pendingProgressUpdate.isPlaying,
                                                 _pendingProgressUpdate.currentProgress,
                                                 _pendingProgressUpdate.maxProgress);
                }
            } else if (_currentOptions != null && _currentOptions.inBitmap != null) {
                // No new frame, so the current frame is redrawn.
                swapBitmap = _currentOptions.inBitmap;
            }

            // Nothing is drawn after updates are disabled, even if a bitmap is still held.
            if (swapBitmap != null && _progressUpdatesEnabled) {
                // Scale the bitmap to fit the view size.
                float widthScale = (float) getMeasuredWidth() / swapBitmap.getWidth();
                float heightScale = (float) getMeasuredHeight() / swapBitmap.getHeight();
                // Uses the smaller scale so the whole bitmap fits. For example, a 200x100 view and
                // a 50x50 bitmap give scales 4 and 2, so fill 2 and a 100x100 image.
                float fillScale = Math.min(widthScale, heightScale);

                int width = Math.round(swapBitmap.getWidth() * fillScale);
                int height = Math.round(swapBitmap.getHeight() * fillScale);
                // Centres the image; in that example x = (200 - 100) / 2 = 50 and y = 0. The
                // division is integer division, done before the rounding.
                int x = Math.round((getMeasuredWidth() - width) / 2);
                int y = Math.round((getMeasuredHeight() - height) / 2);

                _canvasRect.left = x;
                _canvasRect.top = y;
                _canvasRect.right = x + width;
                _canvasRect.bottom = y + height;

                canvas.drawBitmap(swapBitmap, null, _canvasRect, null);
            }
        }
    }

    @Override
    public boolean setLayerType(int layerType) {
        // Layer type changes are not applied.
        return false;
    }

    private final AudioPlayable.ProgressListener _progressListener = new AudioPlayable.ProgressListener() {
        @Override
        public void onProgress(boolean isPlaying, int currentProgress, int maxProgress) {
            // Runs on whatever thread reports progress; the lock orders it against onDraw and the
            // decode runnable.
            synchronized (_swapLock) {
                // If the previous progress frame still hasn't been swapped in, keep
                // track of the pending update and we'll apply it as soon as we can.
                if (_nextAsset != null || _nextOptions != null) {
                    // One object is reused and overwritten, so only the latest values are
                    // replayed.
                    if (_pendingProgressUpdate == null) {
                        _pendingProgressUpdate = new PendingProgressUpdate();
                    }

                    _pendingProgressUpdate.isPlaying = isPlaying;
                    _pendingProgressUpdate.currentProgress = currentProgress;
                    _pendingProgressUpdate.maxProgress = maxProgress;

                    return;
                }

                _pendingProgressUpdate = null;

                // While playing past zero, frames come from the pause list; when stopped or at
                // zero they come from the play list.
                List<Asset> assets = isPlaying && currentProgress != 0 ? _pauseAssets : _playAssets;

                if (assets != null && !assets.isEmpty()) {
                    int bucketCount = assets.size();

                    // A non-positive maximum maps to the first frame instead of dividing by zero.
                    float progressRatio = maxProgress <= 0 ? 0 : (float) currentProgress / maxProgress;
                    // The ratio picks a bucket, clamped to the valid range. For example, 4 frames
                    // at 30 of 100 gives (int) 1.2 = index 1, and 100 of 100 gives 4, clamped to
                    // 3.
                    int desiredIndex = Math.max(0, Math.min((int) (progressRatio * bucketCount), bucketCount - 1));

                    // Assets are compared by reference below, so a frame already current or
                    // pending is not decoded again.
                    Asset nextAsset = assets.get(desiredIndex);

                    // Only decode the bitmap if we don't already have it.
                    if (nextAsset != null && nextAsset != _nextAsset && nextAsset != _currentAsset) {
                        // Set before the decode is queued, so later reports see a frame in flight
                        // and are held as pending.
                        _nextAsset = nextAsset;
                        _executor.execute(_decodeRunnable);

                        DpsLog.v(DpsLogCategory.AUDIO, "Updating progress asset. isPlaying=%b, progress=%d/%d, nextAsset=%s",
                                isPlaying, currentProgress, maxProgress, _nextAsset.uri);
                    }
                }
            }
        }
    };

    private final Runnable _decodeRunnable = new Runnable() {
        // run is synchronized on this runnable, so two executions queued on the executor cannot
        // decode at the same time.
        @Override
        public synchronized void run() {
            Asset currentAsset;
            BitmapFactory.Options swapOptions;

            synchronized (_swapLock) {
                // Takes a snapshot of the asset to decode; if the views were cleared meanwhile,
                // there is nothing to do.
                currentAsset = _nextAsset;

                if (currentAsset == null) return;

                swapOptions = _swapOptions;

                // Takes the swap frame out of the shared field, so no other decode is handed the
                // same options.
                _swapOptions = null;
            }

            // Decoding happens outside the lock, so onDraw is not blocked during it. The returned
            // options' inBitmap holds the frame to draw.
            BitmapFactory.Options currentOptions = _bitmapFactory.decodeAssetWithoutBitmapPool(_article, _overlay, _lifecycle.getLifecycleState(),
                    currentAsset, swapOptions);

            synchronized (_swapLock) {
                // The frame is published only if updates are still on, and an invalidate is posted
                // from this background thread.
                if (_progressUpdatesEnabled) {
                    _nextOptions = currentOptions;

                    UiUtils.postInvalidateWithCompatibility(AudioOverlayView.this);
                } else if (currentOptions.inBitmap != null) {
                    // Updates were turned off during the decode, so no one will draw this bitmap
                    // and it is freed here.
                    currentOptions.inBitmap.recycle();
                }
            }
        }
    };

    /**
     * Plain holder for the last deferred progress report's values.
     */
    private class PendingProgressUpdate {
        public boolean isPlaying;
        public int currentProgress;
        public int maxProgress;
    }
}
