/*
 * Plays one video URI through a MediaPlayer that renders onto a child TextureView, keeping the
 * picture letterboxed and centered. prepare adds the TextureView, whose surface callback builds
 * the player and calls prepareAsync; onPrepared then seeks to the saved position, sets READY and
 * starts playback if play was requested earlier. unprepare saves the position and a bitmap of the
 * last frame before releasing the player, so a later prepare resumes there while the bitmap covers
 * the view. The State field gates the public calls, a posted 300 ms runnable feeds progress
 * listeners while PLAYING, and audio focus is requested in play and given up in pause.
 */
package bravimex.hub.content.overlays;

import static bravimex.hub.debug.log.DpsLogCategory.AUDIO;
import static bravimex.hub.debug.log.DpsLogCategory.VIDEO;

import bravimex.hub.MainApplication;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.foliomodel.Dimension;
import bravimex.hub.signal.Signal;
import bravimex.hub.signal.SignalFactory;
import bravimex.hub.utils.MediaUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class CustomVideoView extends ViewGroup implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, TextureView.SurfaceTextureListener {
    /**
     * UNPREPARED means there is no usable player and PREPARING means prepareAsync is pending;
     * READY and PLAYING both count as prepared in isPrepared.
     */
    public enum State {
        UNPREPARED, PREPARING, READY, PLAYING
    }

    private MediaPlayer _mediaPlayer = null;
    private TextureView _textureView = null;

    private Uri _dataUri = null;
    private Dimension _size = null;
    private State _state = null;

    /**
     * Position in milliseconds that getProgress reports while no prepared player exists, and the
     * target that onPrepared seeks to; updateProgress refreshes it from the player.
     */
    private int _seekProgress = 0;

    /**
     * Set by play before the player is ready and consumed once by onPrepared; pause clears it, so
     * a pause during preparation cancels the pending start.
     */
    private AtomicBoolean _needsPlayOnPrepared = new AtomicBoolean(false);
    /**
     * Read from the player the first time a prepared layout pass asks for it, and not cleared
     * anywhere in this class.
     */
    private Dimension _videoDimensions = null;
    private int _videoDuration = 0;
    /**
     * Last frame captured by unprepare; dispatchDraw paints it over the texture until play or
     * onPrepared recycles it.
     */
    private Bitmap _screenshot = null;
    /**
     * Reused destination rectangle, so dispatchDraw does not allocate on every frame.
     */
    private final Rect _screenshotCanvasRect = new Rect(0, 0, 0, 0);

    @Inject SignalFactory _signalFactory;
    /**
     * Dispatched with this view just before each new MediaPlayer is created.
     */
    private final SignalFactory.SignalImpl<CustomVideoView> _creatingMediaPlayerSignal;

    @Inject MediaUtils _mediaUtils;
    private final AudioManager _audioManager;

    private final List<OnReadyListener> _readyListeners;
    private final List<OnFinishedListener> _finishedListeners;
    private final List<OnProgressListener> _progressListeners;
    private final List<OnErrorListener> _errorListeners;
    private final List<OnPlayStateChangeListener> _playStateChangeListeners;

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Injection has to come first, because the next two lines read the injected _signalFactory
        // and _mediaUtils.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _creatingMediaPlayerSignal = _signalFactory.createSignal();
        _audioManager = _mediaUtils.getAudioManager();
        // Going from a null state this notifies nobody, since setState only notifies when the old
        // or new state is PLAYING; that matters because the listener lists are not created until
        // below.
        setState(State.UNPREPARED);
        _dataUri = Uri.parse("");
        _size = Dimension.NULL;

        _readyListeners = new ArrayList<OnReadyListener>();
        _finishedListeners = new ArrayList<OnFinishedListener>();
        _progressListeners = new ArrayList<OnProgressListener>();
        _errorListeners = new ArrayList<OnErrorListener>();
        _playStateChangeListeners = new ArrayList<OnPlayStateChangeListener>();

        setSoundEffectsEnabled(false);
    }

    /**
     * Acts only while UNPREPARED. The first call only adds the TextureView, and the player is
     * built later in onSurfaceTextureAvailable once the surface exists; later calls reuse the
     * existing view's SurfaceTexture and build the player at once.
     */
    public void prepare() {
        if (_state == State.UNPREPARED) {
            setState(State.PREPARING);

            if (_textureView == null) {
                FrameLayout.LayoutParams videoLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                _textureView = new TextureView(getContext());
                _textureView.setLayoutParams(videoLayoutParams);
                _textureView.setSurfaceTextureListener(this);
                // Deliberately scaled by a tiny amount rather than exactly 1
                _textureView.setScaleX(1.00001f);
                addView(_textureView);
            } else {
                createMediaPlayer(_textureView.getSurfaceTexture());
            }
        }
    }

    public void unprepare() {
        // Stores the current position into _seekProgress before the player goes away, so
        // getProgress and the next onPrepared seek use it.
        updateProgress();

        if (_mediaPlayer != null) {
            // The frame is grabbed only above JELLY_BEAN_MR1 and only while the texture is
            // available; a failure is just logged and the player is still released.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1 && _textureView.isAvailable()) {
                try {
                    _screenshot = _textureView.getBitmap();
                } catch (Throwable t) {
                    DpsLog.e(VIDEO, t, "Failed to generate a video snapshot. This may result in a black screen.");
                }
            }
            _mediaPlayer.release();
            _mediaPlayer = null;
        }
        setState(State.UNPREPARED);
    }

    /**
     * Unlike unprepare, this also drops the saved frame and removes the TextureView, so the next
     * prepare starts by adding a new view and waiting for its surface; _seekProgress keeps its
     * last stored value.
     */
    public void close() {
        if (_mediaPlayer != null) {
            if (_state != State.UNPREPARED) {
                _mediaPlayer.release();
            }
            _mediaPlayer = null;
        }
        if (_screenshot != null) {
            _screenshot.recycle();
            _screenshot = null;
        }
        if (_textureView != null) {
            _textureView.setKeepScreenOn(false);
            removeView(_textureView);
            _textureView = null;
        }
        setState(State.UNPREPARED);
    }

    /**
     * With no prepared player, this records the request and starts preparing if needed, and
     * onPrepared later calls play again; unless it returns early, both paths keep the screen on
     * and schedule a progress update 300 ms later.
     */
    public void play() {
        if (!isPrepared()) {
            _needsPlayOnPrepared.set(true);
            // While PREPARING, the pending flag is enough because onPrepared will consume it.
            if (_state != State.UNPREPARED) {
                return;
            }
            prepare();
        } else {
            if (_state == State.PLAYING) {
                return;
            }
            // Otherwise dispatchDraw would keep painting the saved frame over the live video.
            if (_screenshot != null) {
                _screenshot.recycle();
                _screenshot = null;
            }

            // Request audio focus for playback
            if (!_hasDeviceAudioFocus && _shouldRequestAudioFocus) {
                int result = _audioManager.requestAudioFocus(_onAudioFocusChangeListener,
                // Use the music stream.
                        AudioManager.STREAM_MUSIC,
                        // Request permanent focus.
                        AudioManager.AUDIOFOCUS_GAIN);

                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    _hasDeviceAudioFocus = true;
                } else {
                    DpsLog.e(AUDIO, "Request for audio focus refused. %s", _dataUri);
                }
                _mediaPlayer.setVolume(1.0f, 1.0f);
            } else {
                DpsLog.i(AUDIO, "Audio focus NOT requested. Either we already have audio focus (%s) or the video does not have an audio track (%s). %s", _hasDeviceAudioFocus, _shouldRequestAudioFocus, _dataUri);
            }
            _mediaPlayer.start();
            setState(State.PLAYING);
        }
        _textureView.setKeepScreenOn(true);
        // sendProgressUpdate keeps reposting itself every 300 ms only while the state stays
        // PLAYING, so on the not-yet-prepared path this yields a single update.
        postDelayed(_progressUpdate, 300);
    }

    /**
     * Focus is abandoned whenever the video has audio, even if it was not playing;
     * _hasDeviceAudioFocus is cleared only when the release is granted, so after a failed release
     * play will not ask for focus again.
     */
    public void pause() {
        _needsPlayOnPrepared.set(false);
        if (_state == State.PLAYING && _mediaPlayer != null) {
            _mediaPlayer.pause();
            _textureView.setKeepScreenOn(false);
            setState(State.READY);
        }

        if (_shouldRequestAudioFocus) {
            int result = _audioManager.abandonAudioFocus(_onAudioFocusChangeListener);
            if (_hasDeviceAudioFocus) {
                switch (result) {
                    case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                        DpsLog.e(AUDIO, "Unable to abandon audio focus. %s", _dataUri);
                        break;
                    case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
                        DpsLog.v(AUDIO, "Just abandoned audio focus. %s", _dataUri);
                        _hasDeviceAudioFocus = false;
                        break;
                    default:
                        DpsLog.e(AUDIO, "Unexpected abandonAudioFocus response: %d. %s", result, _dataUri);
                }
            }
        }
    }

    /**
     * Always records the target. Before preparation it becomes the position onPrepared seeks to,
     * optionally starting preparation; once prepared, the player seeks now and progress listeners
     * get an immediate update.
     */
    public void seekTo(int progress, boolean shouldPrepareIfNeeded) {
        _seekProgress = progress;

        if (!isPrepared()) {
            if (_state == State.UNPREPARED && shouldPrepareIfNeeded) {
                prepare();
            }
        } else {
            _mediaPlayer.seekTo(progress);
            post(_progressUpdate);
        }
    }

    public void addOnReadyListener(OnReadyListener listener) {
        _readyListeners.add(listener);
    }

    public void addOnFinishedListener(OnFinishedListener listener) {
        _finishedListeners.add(listener);
    }

    public void addOnProgressListener(OnProgressListener listener) {
        _progressListeners.add(listener);
    }

    public void addOnErrorListener(OnErrorListener listener) {
        _errorListeners.add(listener);
    }

    public void addOnPlayStateChangeListener(OnPlayStateChangeListener listener) {
        _playStateChangeListeners.add(listener);
    }

    public void removeOnReadyListener(OnReadyListener listener) {
        _readyListeners.remove(listener);
    }

    public void removeOnProgressListener(OnProgressListener listener) {
        _progressListeners.remove(listener);
    }

    public void removeOnPlayStateChangeListener(OnPlayStateChangeListener listener) {
        _playStateChangeListeners.remove(listener);
    }

    public int getProgress() {
        // Falls back to the stored position while unprepared or preparing.
        return (isPrepared() && _mediaPlayer != null) ? _mediaPlayer.getCurrentPosition() : _seekProgress;
    }

    public Uri getDataUri() {
        return _dataUri;
    }

    public Dimension getDisplayedVideoSize() {
        return _size;
    }

    public State getState() {
        return _state;
    }

    /**
     * Refreshed from the player whenever prepared, so the last known duration is still returned
     * after unprepare; it is 0 until the first prepared call.
     */
    public int getDuration() {
        if (isPrepared()) {
            // Just to update the value
            _videoDuration = _mediaPlayer.getDuration();
        }
        return _videoDuration;
    }

    public void setDataUri(Uri dataUri) {
        _dataUri = dataUri;
    }

    public void setSize(Dimension size) {
        _size = size;
    }

    public boolean isPrepared() {
        return _state != State.UNPREPARED && _state != State.PREPARING;
    }

    /**
     * Also true while a play request is waiting for preparation.
     */
    public boolean isPlaying() {
        return _state == State.PLAYING || _needsPlayOnPrepared.get();
    }

    Signal<CustomVideoView> getCreatingMediaPlayerSignal() {
        return _creatingMediaPlayerSignal;
    }

    private Runnable _progressUpdate = new Runnable() {
        @Override
        public void run() {
            sendProgressUpdate();
        }
    };

    /**
     * Reads the position, tells the progress listeners, and reschedules itself 300 ms later only
     * while PLAYING, so pausing or completing ends the poll.
     */
    private void sendProgressUpdate() {
        updateProgress();
        if (_state == State.PLAYING) {
            postDelayed(_progressUpdate, 300);
        }
    }

    private void updateProgress() {
        _seekProgress = getProgress();
        for (OnProgressListener listener : _progressListeners) {
            listener.onProgress(_seekProgress);
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onPrepared(MediaPlayer mp) {
        if (_state == State.UNPREPARED) {
            // Player has been released in the meantime
            return;
        }
        // Ignores callbacks from a player that createMediaPlayer has already replaced.
        if (_mediaPlayer != mp) {
            return;
        }

        boolean hadScreenshot = false;
        if (_screenshot != null) {
            _screenshot.recycle();
            _screenshot = null;
            hadScreenshot = true;
        }

        // Resumes from the position saved by unprepare or requested through seekTo.
        _mediaPlayer.seekTo(_seekProgress);

        post(_progressUpdate);

        if (hadScreenshot && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            _textureView.setVisibility(INVISIBLE);
            _textureView.setVisibility(VISIBLE);
        }

        // Track info needs an SDK level above ICE_CREAM_SANDWICH_MR1; on older devices the video
        // is assumed to have audio, so focus is always requested.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            for (MediaPlayer.TrackInfo trackInfo : _mediaPlayer.getTrackInfo()) {
                if (trackInfo.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    _shouldRequestAudioFocus = true;
                    break;
                }
            }
        } else {
            _shouldRequestAudioFocus = true;
        }

        setState(State.READY);

        // Listeners run after the state is READY, so isPrepared is already true inside onReady.
        for (OnReadyListener readyListener : _readyListeners) {
            readyListener.onReady();
        }

        // A pending play request is served here exactly once. Otherwise, unless a ready listener
        // already started playback, Lollipop and later start the player and pause it straight
        // away, leaving it paused at the sought position.
        if (_needsPlayOnPrepared.getAndSet(false)) {
            play();
        } else if (_state != State.PLAYING && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            _mediaPlayer.start();
            _mediaPlayer.pause();
        }
        // The video size can now be read, so layout can shrink and center the texture view.
        requestLayout();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        for (OnErrorListener errorListener : _errorListeners) {
            errorListener.onError(mp, what, extra);
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Moving from PLAYING to READY notifies play-state listeners with NO before the finished
        // listeners run.
        if (isPrepared()) {
            setState(State.READY);
        }

        for (OnFinishedListener finishedListener : _finishedListeners) {
            finishedListener.onFinishedPlaying();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        createMediaPlayer(surface);
    }

    /**
     * Does nothing while UNPREPARED or without a surface. A setup exception is logged, the player
     * is released, the state returns to UNPREPARED and error listeners are called.
     */
    private void createMediaPlayer(SurfaceTexture surface) {
        try {
            if (_state != State.UNPREPARED && surface != null) {
                // Signal listeners run before any earlier player is released.
                _creatingMediaPlayerSignal.dispatch(this);

                // A second surface or a repeated prepare replaces the earlier player; that
                // player's late onPrepared is dropped by the identity check there.
                if (_mediaPlayer != null) {
                    _mediaPlayer.release();
                }
                _mediaPlayer = new MediaPlayer();
                _mediaPlayer.setOnCompletionListener(this);
                _mediaPlayer.setOnErrorListener(this);
                _mediaPlayer.setOnPreparedListener(this);
                _mediaPlayer.setDataSource(getContext(), _dataUri);
                _mediaPlayer.setSurface(new Surface(surface));
                _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                _mediaPlayer.prepareAsync();
            }
        } catch (Exception e) {
            DpsLog.e(VIDEO, e, "Exception thrown while preparing MediaPlayer. %s", _dataUri);
            // Captured so the posted error report can still pass the player after the field is
            // cleared.
            final MediaPlayer failedPlayer = _mediaPlayer;
            if (_mediaPlayer != null) {
                _mediaPlayer.release();
                _mediaPlayer = null;
            }
            setState(State.UNPREPARED);
            // Posted, as MediaPlayer reports its own errors: a listener may tear this view down.
            post(new Runnable() {
                @Override
                public void run() {
                    onError(failedPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                }
            });
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Below JELLY_BEAN_MR1 a size change hides and reshows a visible texture view; later SDKs
        // do nothing here.
        if (_textureView != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (_textureView.getVisibility() == VISIBLE) {
                _textureView.setVisibility(INVISIBLE);
                _textureView.setVisibility(VISIBLE);
            }
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Not used
    }

    /**
     * Listeners are told before _state changes, so getState inside a callback still returns the
     * old value. YES fires on entering PLAYING and NO on leaving it; moves between the other
     * states notify nobody.
     */
    private void setState(State state) {
        if (_state != state) {
            if (state == State.PLAYING) {
                notifyOfPlayStateChange(OnPlayStateChangeListener.Playing.YES);
            } else if (_state == State.PLAYING) {
                notifyOfPlayStateChange(OnPlayStateChangeListener.Playing.NO);
            }
            _state = state;
        }
    }

    private void notifyOfPlayStateChange(OnPlayStateChangeListener.Playing isPlaying) {
        for (OnPlayStateChangeListener playStateChangeListener : _playStateChangeListeners) {
            playStateChangeListener.onPlayStateChange(isPlaying);
        }
    }

    /**
     * Fits the video inside the measured size while keeping its aspect ratio. For example, a
     * 1920x1080 video in a 1080x1920 view gives minScale min(0.5625, 1.78) = 0.5625 and a size of
     * 1080x608 (607.5 rounded). Returns null before the player is prepared or before a nonzero
     * measure.
     */
    private Dimension getScaledVideoDimensions() {
        if (_videoDimensions == null && isPrepared()) {
            _videoDimensions = new Dimension(_mediaPlayer.getVideoWidth(), _mediaPlayer.getVideoHeight());
        }

        if (_videoDimensions != null) {
            float measuredWidth = getMeasuredWidth();
            float measuredHeight = getMeasuredHeight();

            if (measuredWidth > 0 && measuredHeight > 0) {
                float minScale = Math.min(measuredWidth / _videoDimensions.width, measuredHeight / _videoDimensions.height);

                int scaledWidth = Math.round(_videoDimensions.width * minScale);
                int scaledHeight = Math.round(_videoDimensions.height * minScale);

                return new Dimension(scaledWidth, scaledHeight);
            }
        }

        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the full spec size whatever its mode, so the view fills what its parent offers.
        final int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);

        if (_textureView != null) {
            Dimension scaledVideoDimensions = getScaledVideoDimensions();

            // Before the video size is known, the texture view is sized to the whole view.
            if (scaledVideoDimensions == null) {
                _textureView.measure(measuredWidth, measuredHeight);
            } else {
                _textureView.measure(scaledVideoDimensions.width, scaledVideoDimensions.height);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (_textureView != null) {
            Dimension scaledVideoDimensions = getScaledVideoDimensions();

            if (scaledVideoDimensions == null) {
                _textureView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
            } else {
                // Centers the video: the 1080x608 example in a 1080x1920 view gives left 0 and top
                // (1920-608)/2 = 656. The division is integer, so Math.round already receives an
                // int.
                int outerLeft = Math.round((getMeasuredWidth() - scaledVideoDimensions.width) / 2);
                int outerTop = Math.round((getMeasuredHeight() - scaledVideoDimensions.height) / 2);
                _textureView.layout(outerLeft, outerTop, outerLeft + scaledVideoDimensions.width, outerTop + scaledVideoDimensions.height);
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The saved frame is drawn after the children, so it covers the TextureView in the same
        // centered rectangle that onLayout uses.
        super.dispatchDraw(canvas);
        if (_screenshot != null) {
            int measuredWidth = getMeasuredWidth();
            int measuredHeight = getMeasuredHeight();

            Dimension scaledVideoDimensions = getScaledVideoDimensions();

            if (scaledVideoDimensions == null) {
                _screenshotCanvasRect.set(0, 0, measuredWidth, measuredHeight);
            } else {
                int outerLeft = Math.round((measuredWidth - scaledVideoDimensions.width) / 2);
                int outerTop = Math.round((measuredHeight - scaledVideoDimensions.height) / 2);
                _screenshotCanvasRect.set(outerLeft, outerTop, outerLeft + scaledVideoDimensions.width, outerTop + scaledVideoDimensions.height);
            }

            canvas.drawBitmap(_screenshot, null, _screenshotCanvasRect, null);
        }
    }

    /**
     * Set only when a focus request is granted, and cleared only when an abandon is granted.
     */
    private boolean _hasDeviceAudioFocus = false;
    /**
     * Set in onPrepared when the media has an audio track, and stays true once set, since no code
     * in this class sets it back to false.
     */
    private boolean _shouldRequestAudioFocus;
    private AudioManager.OnAudioFocusChangeListener _onAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Both loss cases call pause, which also abandons focus and clears
            // _hasDeviceAudioFocus when that is granted, so the next play asks for focus again.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // We have gained audio focus from somewhere else. Restore the audio volume back to normal.
                    DpsLog.d(AUDIO, "Gained audio focus. Restoring the audio volume back to normal. %s", _dataUri);
                    if (_mediaPlayer != null) {
                        _mediaPlayer.setVolume(1.0f, 1.0f);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // We have lost focus permanently. Stop playing.
                    DpsLog.d(AUDIO, "Permanently lost audio focus. Pausing the video. %s", _dataUri);
                    pause();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // We have temporarily lost focus. Stop playing temporarily.
                    DpsLog.d(AUDIO, "Temporarily lost audio focus. Pausing the video. %s", _dataUri);
                    pause();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // We have temporarily lost focus but duck is ok. Turn down the volume.
                    DpsLog.d(AUDIO, "Temporarily lost audio focus. Decreasing the audio volume until focus is restored. %s", _dataUri);
                    if (_mediaPlayer != null) {
                        _mediaPlayer.setVolume(0.2f, 0.2f);
                    }
                    break;
                default:
                    DpsLog.v(AUDIO, "Unhandled audio focus change %d - %s", focusChange, _dataUri);
            }
        }
    };

    // region Listeners

    public interface OnReadyListener {
        void onReady();
    }

    public interface OnFinishedListener {
        void onFinishedPlaying();
    }

    public interface OnProgressListener {
        /**
         * Position in milliseconds, sent about every 300 ms while playing and once on seek,
         * prepare and unprepare.
         */
        void onProgress(int progress);
    }

    public interface OnErrorListener {
        /**
         * MediaPlayer's what and extra codes are passed on unchanged; a setup failure arrives as
         * MEDIA_ERROR_UNKNOWN with extra 0, posted after that player was released.
         */
        void onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnPlayStateChangeListener {
        public static enum Playing {
            YES, NO
        }

        /**
         * Fired only on entering or leaving PLAYING.
         */
        void onPlayStateChange(Playing isPlaying);
    }

    // endregion
}
