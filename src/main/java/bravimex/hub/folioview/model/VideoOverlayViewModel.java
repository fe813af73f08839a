package bravimex.hub.folioview.model;

import bravimex.hub.MainApplication;
import bravimex.hub.analytics.overlays.VideoOverlayTracker;
import bravimex.hub.content.overlays.CustomVideoView;
import bravimex.hub.foliomodel.VideoOverlay;
import bravimex.hub.model.Article;
import bravimex.hub.signal.SignalFactory;

/**
 * View model for video overlay state.
 */
public class VideoOverlayViewModel extends ContentViewModel<VideoOverlay> {

    /**
     * Current seek time (in milliseconds) of the video
     */
    private int _seekTime = 0;

    private boolean _isPlaying = false;

    /**
     * The seekTime at which video finished playing.
     */
    private int _finishedPlayingSeekTime = -1;

    /**
     * Fires when the seekTime changes (passes the view that triggered the change for filtering purposes)
     */
    private final SignalFactory.SignalImpl<CustomVideoView> _seekTimeChangedSignal = _signalFactory.createSignal();
    /**
     * Safe only because the super constructor has already injected _signalFactory; before that it
     * is null.
     */
    private final SignalFactory.SignalImpl<Object> _isPlayingChangedSignal = _signalFactory.createSignal();
    private VideoOverlayTracker _tracker;

    /**
     * @param overlay the overlay
     * @param article the article
     */
    public VideoOverlayViewModel(final VideoOverlay overlay, Article article) {
        super(overlay, article);
        // Injects this subclass's own members; the super call already filled _signalFactory.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _tracker = new VideoOverlayTracker(overlay, article);
    }

    /**
     * Returns the signal fired when the seek time is changed
     */
    public SignalFactory.SignalImpl<CustomVideoView> getSeekTimeChangedSignal() {
        return _seekTimeChangedSignal;
    }

    /**
     * Sets the current seek time of the video overlay
     *
     * @param seekTime                  the current seek time (from 0 to the 'total' time of the video) in milliseconds
     * @param senderView                the view sending the message (used to filter messages as views can register on the signal)
     * @param dispatchSeekTimeListeners whether to notify listeners of the new seek time
     */
    public void setSeekTime(final int seekTime, CustomVideoView senderView, final DispatchChange dispatchSeekTimeListeners) {
        _writeLock.lock();
        try {
            _seekTime = seekTime;

        } finally {
            _writeLock.unlock();
        }

        // Dispatched after the write lock is released, so listeners can call getSeekTime without
        // blocking. A later write may already have replaced the value they read.
        if (dispatchSeekTimeListeners == DispatchChange.YES) {
            // Passing the sender lets a view ignore changes it made itself.
            _seekTimeChangedSignal.dispatch(senderView);
        }
    }

    /**
     * Gets the current estimated position of the video (milliseconds)
     */
    public int getSeekTime() {
        _readLock.lock();
        try {
            return _seekTime;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Hook for dispatching when the playing state has changed
     */
    public SignalFactory.SignalImpl<Object> getIsPlayingChangedSignal() {
        return _isPlayingChangedSignal;
    }

    /**
     * Sets whether the video is playing.
     *
     * @param playing             whether it is playing
     * @param sender              the object sending this
     * @param dispatchToListeners whether to notify listeners of the new playing state
     */
    public void setPlaying(final boolean playing, final Object sender, final DispatchChange dispatchToListeners) {
        _writeLock.lock();
        try {
            _isPlaying = playing;
        } finally {
            _writeLock.unlock();
        }

        // Same pattern as setSeekTime: listeners run outside the lock.
        if (dispatchToListeners == DispatchChange.YES) {
            _isPlayingChangedSignal.dispatch(sender);
        }
    }

    /**
     * @return whether the video is playing
     */
    public boolean isPlaying() {
        _readLock.lock();
        try {
            return _isPlaying;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Sets the seek time when it was last finished playing
     */
    public void setFinishedSeekTime(int seekTime) {
        // Unlike seek time and playing state, this field is read and written without the lock.
        _finishedPlayingSeekTime = seekTime;
    }

    /**
     * Gets the seek time at which it last finished playing (or -1 if never finished).
     */
    public int getFinishedSeekTime() {
        // Stays -1 until setFinishedSeekTime is first called; reset() does not restore it.
        return _finishedPlayingSeekTime;
    }

    /**
     * Reset the view model back to its initial state (not playing, seek time = 0).
     */
    public void reset() {
        // Clears both fields under one write lock, so readers never see only one reset. No signal
        // is dispatched.
        _writeLock.lock();

        try {
            _isPlaying = false;
            _seekTime = 0;
        } finally {
            _writeLock.unlock();
        }
    }

    public VideoOverlayTracker getTracker() {
        return _tracker;
    }

}
