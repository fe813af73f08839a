/*
 * Shows one authored video overlay of an article as an Android frame layout. It either plays in
 * place through an embedded video view with its own controls, or hands playback to a full-screen
 * activity. Taps, control clicks, overlay actions and player callbacks all go through a
 * ContentPlayDelegate, whose overridden play, pause, release and reset do their bookkeeping and
 * then run this view's private method of the same name on the UI thread. An
 * OverlayLifecycleDelegate prepares the view when it nears or enters view, and unloads it when it
 * leaves or loses focus. A shared VideoOverlayViewModel carries seek time and play state: the view
 * subscribes to its change signals while prepared and writes back to it when pausing, resetting or
 * going full screen.
 */
package bravimex.hub.content.overlays;

import bravimex.hub.MainApplication;
import bravimex.hub.R;
import bravimex.hub.analytics.overlays.ITrackableOverlay;
import bravimex.hub.analytics.overlays.OverlayTracker;
import bravimex.hub.analytics.overlays.VideoOverlayTracker;
import bravimex.hub.content.IPlayableContent;
import bravimex.hub.content.MediaPlaybackManager;
import bravimex.hub.content.delegates.ContentPlayDelegate;
import bravimex.hub.content.delegates.IContentLifecycle;
import bravimex.hub.content.delegates.IPlayable;
import bravimex.hub.content.overlays.binding.IOverlayActionTarget;
import bravimex.hub.content.overlays.binding.OverlayBindingActionService;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.foliomodel.Dimension;
import bravimex.hub.foliomodel.OnEventOverlayBinding;
import bravimex.hub.foliomodel.OverlayAction;
import bravimex.hub.foliomodel.PauseOverlayAction;
import bravimex.hub.foliomodel.StartOverlayAction;
import bravimex.hub.foliomodel.StopOverlayAction;
import bravimex.hub.foliomodel.VideoOverlay;
import bravimex.hub.folioview.controller.WindowLocation;
import bravimex.hub.folioview.gesture.FolioViewGestureDetector;
import bravimex.hub.folioview.gesture.HasOnDoubleTapListener;
import bravimex.hub.folioview.gesture.HasOnGestureListener;
import bravimex.hub.folioview.gesture.OnGestureListener;
import bravimex.hub.folioview.model.ContentViewModel;
import bravimex.hub.folioview.model.FolioViewModel;
import bravimex.hub.folioview.model.VideoOverlayViewModel;
import bravimex.hub.model.Article;
import bravimex.hub.model.Orientation;
import bravimex.hub.signal.Signal;
import bravimex.hub.signal.SignalFactory;
import bravimex.hub.utils.ActivityLifecycleService;
import bravimex.hub.utils.concurrent.BackgroundExecutor;
import bravimex.hub.utils.concurrent.ThreadUtils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import javax.inject.Inject;

/**
 * A UI for rendering video.
 */

public class VideoOverlayView
    extends FrameLayout
    implements ITrackableOverlay, IPlayableContent, CustomVideoView.OnErrorListener, CustomVideoView.OnFinishedListener,
    CustomVideoView.OnPlayStateChangeListener, CustomVideoView.OnReadyListener, IOverlayView, IOverlayActionTarget,
    HasOnDoubleTapListener, HasOnGestureListener {

  /**
   * The injected fields are assigned by the application graph inside the constructor, so they are
   * null before that call. They must stay package-visible for the inject adapter to set them.
   */
  @Inject
  BackgroundExecutor _executor;

  @Inject
  FolioViewModel _folioViewModel;

  @Inject
  FolioViewGestureDetector _gestureDetector;

  /**
   * Given this view as focus content when its media player is being created, and cleared before a
   * full-screen hand-off.
   */
  @Inject
  MediaPlaybackManager _mediaManager;

  @Inject
  ThreadUtils _threadUtils;

  /**
   * Set only for overlays that play in context, otherwise null. Code that dereferences it either
   * checks playInContext or a null value, or runs from a listener registered only in the
   * in-context branch of initView.
   */
  private CustomVideoView _videoView = null;

  private CustomVideoControls _videoControls = null;

  private View _videoContainer = null;

  /**
   * Records whether the seek and play-state handlers are on the view model's signals. prepare then
   * adds them only once, and unload removes them only when present; without it, each onNear or
   * onInView would add them again.
   */
  private boolean _listeningToViewModel = false;

  /**
   * Delegate of a pending start action from executeAction. It is marked done when the video
   * finishes, and cancelled when a newer start, a manual play, a reset or an error supersedes it.
   */
  private ExecutionDelegate _currentExecutionDelegate = null;

  /**
   * True from the first play until the next reset. It decides whether a tap starts the video or
   * toggles it, and whether onReady moves the player to the view model's seek time.
   */
  private boolean _hasPlayedSinceLastReset = false;

  /**
   * True only while launchFullScreenActivity runs, so that release, if reached during the
   * hand-off, skips tracking a video stop.
   */
  private boolean _launchingFullScreen = false;

  private final Signal.Handler<IPlayable.PlayState> _togglePlayClickedHandler = new Signal.Handler<IPlayable.PlayState>() {
    /*
     * (non-Javadoc)
     * 
     * @see bravimex.hub.signal.Signal.Handler#onDispatch(java.lang.Object)
     */
    @Override
    public void onDispatch(IPlayable.PlayState value) {
      // If progress still equals the recorded finished point, the video is rewound to 0 before
      // playing, so pressing play after the end starts again from the beginning.
      if (value == IPlayable.PlayState.PLAYING) {
        if (_videoView.getProgress() == _videoViewModel.getFinishedSeekTime()) {
          // reset the video view seek time to zero.
          _videoView.seekTo(0, true);
        }
        _playDelegate.play();
      } else if (value == IPlayable.PlayState.PAUSED) {
        _playDelegate.pause();
      } else {
        // The toggle control is expected to report only PLAYING or PAUSED; any other value throws.
        throw new IllegalArgumentException("Unexpected play state: " + value);
      }
    }
  };

  private final Signal.Handler<Void> _fullScreenClickedHandler = new Signal.Handler<Void>() {
    /*
     * (non-Javadoc)
     * 
     * @see bravimex.hub.signal.Signal.Handler#onDispatch(java.lang.Object)
     */
    @Override
    public void onDispatch(Void value) {
      launchFullScreenActivity();
    }
  };

  private final Signal.Handler<CustomVideoView> _creatingMediaPlayerHandler = new Signal.Handler<CustomVideoView>() {
    /*
     * (non-Javadoc)
     * 
     * @see bravimex.hub.signal.Signal.Handler#onDispatch(java.lang.Object)
     */
    @Override
    public void onDispatch(CustomVideoView video) {
      // Claims media focus for this overlay as soon as its player is being created.
      _mediaManager.setFocusContent(VideoOverlayView.this);
    }
  };

  private final Signal.Handler<CustomVideoView> _seekChangedHandler = new Signal.Handler<CustomVideoView>() {
    @Override
    public void onDispatch(CustomVideoView sender) {
      // Changes this view writes to the view model pass _videoView as the sender. So this check
      // applies only changes that came from another source.
      if (sender != _videoView) {
        // If the seek time from the view model is at the end of a video that hides when finished,
        // reset the video in non-playing state; otherwise seek to the view model's time.
        if ((_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime())
            && _videoViewModel.model.hideWhenFinishedPlaying) {
          _playDelegate.reset();
        } else {
          int seekTime = _videoViewModel.getSeekTime();
          _videoView.seekTo(seekTime, true);
          // The seek bar is moved to the same time, so the controls match the player's new
          // position.
          _videoControls.setSeekBarProgress(seekTime);
        }
      }
    }
  };

  private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>() {
    @Override
    public void onDispatch(Object value) {
      // Uses the same sender check as the seek handler. A change from another source starts the
      // local video only when the view model says playing and the overlay plays in context;
      // anything else pauses it.
      if (value != _videoView) {
        if (_videoViewModel.isPlaying() && _videoViewModel.model.playInContext) {
          _playDelegate.play();
        } else {
          _playDelegate.pause();
        }
      }
    }
  };

  private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
    /*
     * (non-Javadoc)
     * 
     * @see
     * bravimex.hub.folioview.gesture.OnGestureListener.SimpleOnGestureListener#onDown(android.view.MotionEvent)
     */
    @Override
    public boolean onDown(MotionEvent e) {
      // While a finger is down on visible controls, their auto-hide timer is stopped, and onUp
      // turns it back on, so the controls stay up during the touch.
      if (_videoControls.getVisibility() == View.VISIBLE) {
        _videoControls.setHideTimerEnabled(false);
      }
      return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see bravimex.hub.folioview.gesture.OnGestureListener.SimpleOnGestureListener#onUp(android.view.MotionEvent)
     */
    @Override
    public boolean onUp(MotionEvent e) {
      if (_videoControls.getVisibility() == View.VISIBLE) {
        _videoControls.setHideTimerEnabled(true);
      }
      return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * bravimex.hub.folioview.gesture.OnGestureListener.SimpleOnGestureListener#onSingleTapConfirmed(android.view.MotionEvent
     * )
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
      // allowPause false is only accepted together with playInContext and autoStart, and then the
      // tap is ignored. Any other combination logs a warning, and the tap is handled as usual.
      if (!_videoViewModel.model.allowPause) {
        // Taps are ignored for auto-started in-context videos; any other combination is invalid
        if (_videoViewModel.model.playInContext && _videoViewModel.model.autoStart) {
          return false;
        }
        DpsLog.w(DpsLogCategory.VIDEO, "video properties invalid: allowPause == false preconditions not met");
      }

      // Once an in-context video has played, a tap toggles either the controls or playback. Before
      // the first play, or for overlays that do not play in context, every tap starts playback.
      if (_videoViewModel.model.playInContext && _hasPlayedSinceLastReset) {

        if (!_videoViewModel.model.allowPause) {
          // Taps are ignored for auto-started in-context videos; any other combination is invalid
          if (_videoViewModel.model.playInContext && _videoViewModel.model.autoStart) {
            return false;
          }
          DpsLog.w(DpsLogCategory.VIDEO, "Video authoring is incorrect: video does not support allowPause == false");
        }

        // With controls shown by default, a tap flips their visibility and tracks a manual start.
        // The hide timer is re-armed only when the controls become visible.
        if (_videoViewModel.model.showControlsByDefault) {
          // Show video controls
          _tracker.trackStart(false);
          int newVisibility = _videoControls.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE;
          _videoControls.setVisibility(newVisibility);
          if (_videoControls.getVisibility() == View.VISIBLE) {
            _videoControls.setHideTimerEnabled(true);
          }
        } else {
          // The toggle follows the video view's own state, not the delegate's play state.
          if (_videoView.getState() == CustomVideoView.State.PLAYING) {
            // Pause the video
            _playDelegate.pause();
          } else {
            // Play the video
            _playDelegate.play();
          }
        }
      } else {
        // Start the video
        _playDelegate.play();
      }

      // Gesture is handled.
      return true;
    }

  };

  // Model data
  private final Article _article;

  /**
   * Its model holds the authored properties (bounds, uri, flags), while the view model itself
   * holds the changing seek time and play state that other components also read and write.
   */
  private final VideoOverlayViewModel _videoViewModel;

  /**
   * Chooses between the portrait and landscape authored bounds in initView.
   */
  private final Orientation _orientation;

  // Trackers
  private final VideoOverlayTracker _tracker;

  /**
   * Base play, pause and reset decide through their return value whether the view is updated. The
   * view work is posted to the UI thread, so a true result can come back before the video actually
   * changes state.
   */
  private final ContentPlayDelegate _playDelegate;

  /**
   * Turns visibility and focus events into prepare, unload and auto-start calls on this view.
   */
  private final OverlayLifecycleDelegate _lifecycleDelegate;

  /**
   * Constructor
   * 
   * @param context The context to use
   * @param videoOverlayViewModel The data to render. Must be a valid model.
   */
  public VideoOverlayView(Context context,
                          Article article,
                          VideoOverlayViewModel videoOverlayViewModel,
                          Orientation orientation,
                          OverlayBindingActionService overlayBindingActionService,
                          ActivityLifecycleService lifecycleService,
                          SignalFactory signalFactory) {
    super(context);
    _article = article;
    _videoViewModel = videoOverlayViewModel;
    _orientation = orientation;

    // Injection must come before initView and before the delegates are built, because the
    // lifecycle delegate receives _executor and the play overrides use _threadUtils.
    MainApplication.getApplication()
      .getApplicationGraph()
      .inject(this);

    // The tracker comes from the view model, so it is shared by anything else holding the same
    // view model.
    _tracker = _videoViewModel.getTracker();

    initView();

    if (_videoViewModel.model.contentDescriptionForAutomation != null) {
      setContentDescription(_videoViewModel.model.contentDescriptionForAutomation);
    }

    _playDelegate = new ContentPlayDelegate(this) {
      @Override
      public boolean play() {
        // continue if playing was successful, or if the source is not played in context
        if (super.play() || !_videoViewModel.model.playInContext) {
          // Overlays that do not play in context go on even when base play fails, so a request can
          // still reach launchFullScreenActivity.
          _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              VideoOverlayView.this.play();
            }
          });
          return true;
        }
        return false;
      }

      @Override
      public boolean pause() {
        if (super.pause()) {
          _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              VideoOverlayView.this.pause();
            }
          });
          return true;
        }
        return false;
      }

      @Override
      public void release() {
        // Unlike the other overrides, release always forwards to the view, whatever the base call
        // did.
        super.release();
        _threadUtils.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            VideoOverlayView.this.release();
          }
        });
      }

      @Override
      public boolean reset() {
        if (super.reset()) {
          _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              VideoOverlayView.this.reset();
            }
          });
          return true;
        }
        return false;
      }

      @Override
      public boolean changeVolume(float volume) {
        return super.changeVolume(volume);
      }
    };

    // The authored autoStart flag and delay are handed over; the lifecycle delegate decides when
    // to call onAutoStart.
    _lifecycleDelegate = new OverlayLifecycleDelegate(this,
                                                      overlayBindingActionService,
                                                      videoOverlayViewModel.model.autoStart,
                                                      videoOverlayViewModel.model.autoStartDelay,
                                                      _executor,
                                                      lifecycleService,
                                                      signalFactory) {

      @Override
      public void onNear(int fadeOutRate, WindowLocation nearStart) {
        super.onNear(fadeOutRate, nearStart);
        // prepare runs both when the overlay comes near and when it comes into view; the listening
        // flag makes the second call add nothing.
        VideoOverlayView.this.prepare();
      }

      @Override
      public void onInView() {
        super.onInView();
        _tracker.trackView();
        VideoOverlayView.this.prepare();
      }

      @Override
      public void onAutoStart() {
        // Tracks the start as automatic, then requests play through the delegate like any other
        // start.
        _tracker.trackStart(true);
        VideoOverlayView.this.getPlayDelegate().play();
      }

      @Override
      public void onExitFar() {
        super.onExitFar();
        VideoOverlayView.this.unload();
      }

      @Override
      public void onUnfocus() {
        super.onUnfocus();
        // Losing focus rewinds and resets playback before unloading, whereas onExitFar only
        // unloads and keeps the view model's position.
        _playDelegate.reset();
        VideoOverlayView.this.unload();
      }

      @Override
      public IContentLifecycle.ReadyState getReadyState() {
        // Always reports full readiness.
        return IContentLifecycle.ReadyState.FULL;
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public boolean addVisibilityBlocker(Object blocker) {
        // While the delegate reports PLAYING, a blocker is refused and false is returned without
        // registering it; otherwise the base delegate decides.
        return _playDelegate.getPlayState() != IPlayable.PlayState.PLAYING ? super.addVisibilityBlocker(blocker) : false;
      }
    };

    // If the shared view model already marks this overlay as playing at construction, playback is
    // requested at once.
    if (_videoViewModel.isPlaying()) {
      _playDelegate.play();
    }
  }

  private void initView() {
    // Set the size of the view.
    Rect bounds = _orientation == Orientation.PORTRAIT ? _videoViewModel.model.portraitBounds
                                                      : _videoViewModel.model.landscapeBounds;

    // Without bounds for the current orientation, setup stops here, before the layout is inflated
    // and before any child view is looked up.
    if (bounds == null) {
      DpsLog.e(DpsLogCategory.OVERLAYS, "VideoOverlayView: called for non-existent orientation");
      return;
    }
    setLayoutParams(new FrameLayout.LayoutParams(bounds.width(), bounds.height()));

    // Inflate the controls.
    inflate(getContext(), R.layout.video_overlay_view, this);

    // Find the controls.
    _videoControls = (CustomVideoControls) findViewById(R.id.video_controls);

    // Only in-context overlays set up the video view and listen to the control signals; the others
    // use just the container and the controls.
    if (_videoViewModel.model.playInContext) {
      // Find the video view.
      _videoView = (CustomVideoView) findViewById(R.id.video_view);

      // Configure the video view.
      _videoView.setDataUri(_videoViewModel.model.uri);
      _videoView.addOnFinishedListener(this);
      _videoView.addOnReadyListener(this);
      _videoView.addOnErrorListener(this);
      _videoView.addOnPlayStateChangeListener(this);
      _videoView.setSize(new Dimension(bounds.width(), bounds.height()));

      // Set the view on the controls.
      _videoControls.setCustomVideoView(_videoView);

      // Listen for signals.
      _videoControls.getTogglePlayClickedSignal()
        .add(_togglePlayClickedHandler);
      _videoControls.getFullscreenClickedSignal()
        .add(_fullScreenClickedHandler);
      _videoView.getCreatingMediaPlayerSignal()
        .add(_creatingMediaPlayerHandler);
    }

    _videoContainer = findViewById(R.id.video_container);
    // Both start hidden: playVideo shows the container, and taps or a reset show or hide the
    // controls.
    _videoContainer.setVisibility(INVISIBLE);
    _videoControls.setVisibility(INVISIBLE);
  }

  private void prepare() {

    // Subscribes only for in-context overlays, and only when not already subscribed.
    if (_videoViewModel.model.playInContext && !_listeningToViewModel) {

      _videoViewModel.getSeekTimeChangedSignal()
        .add(_seekChangedHandler);
      _videoViewModel.getIsPlayingChangedSignal()
        .add(_isPlayingChangedHandler);

      _listeningToViewModel = true;
    }
  }

  /**
   * Stop the video from playing and unregister listeners. The video can still be visible.
   */
  public void unload() {
    if (_videoViewModel.model.playInContext) {

      // The player is closed and the view model handlers are removed; a later prepare subscribes
      // again.
      _videoView.close();

      if (_listeningToViewModel) {
        _videoViewModel.getSeekTimeChangedSignal()
          .remove(_seekChangedHandler);
        _videoViewModel.getIsPlayingChangedSignal()
          .remove(_isPlayingChangedHandler);
        _listeningToViewModel = false;
      }
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see bravimex.hub.content.overlays.IOverlayView#getView()
   */
  @Override
  public View getView() {
    return this;
  }

  @Override
  public boolean setLayerType(int layerType) {
    // Always declines a layer type change.
    return false;
  }

  @Override
  public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
    // Reports zero memory use for every lifecycle state.
    return 0;
  }

  private void play() {
    // Play is ignored unless the overlay is IN_VIEW, so an overlay that is only near never starts
    // or opens full screen.
    if (_lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
      _tracker.trackStart(false);

      // A manual play supersedes a pending start action, which is cancelled rather than completed.
      if (_currentExecutionDelegate != null) {
        _currentExecutionDelegate.cancel();
        _currentExecutionDelegate = null;
      }

      _hasPlayedSinceLastReset = true;

      _lifecycleDelegate.manuallyStart();

      if (_videoViewModel.model.playInContext) {
        playVideo();
      } else {
        launchFullScreenActivity();
      }
    }
  }

  private void launchFullScreenActivity() {
    // Update the view model.

    // For in-context videos use the video view's state once it is prepared, otherwise the view model's;
    // videos that don't play in context always start playing in full screen.
    boolean playState = _videoViewModel.isPlaying();
    if (_videoViewModel.model.playInContext) {
      if (_videoView.isPrepared()) {
        playState = _videoView.getState() == CustomVideoView.State.PLAYING;
      }
      // The in-place video is paused before the hand-off.
      _videoView.pause();
    } else {
      playState = true;
    }

    _launchingFullScreen = true;
    _mediaManager.setFocusContent(null);
    // Both writes use DispatchChange.NO with _videoView as the sender. The play state follows the
    // rules above: for example, an in-context video that is prepared and PLAYING stores true even
    // if the view model held false, and an unprepared one keeps the view model's value. The seek
    // time is taken from the controls' seek bar.
    _videoViewModel.setPlaying(playState, _videoView, ContentViewModel.DispatchChange.NO);
    _videoViewModel.setSeekTime(_videoControls.getSeekBarProgress(), _videoView, ContentViewModel.DispatchChange.NO);

    // Request the controller to launch the full screen video.
    _folioViewModel.setFullscreenVideoOverlay(_videoViewModel);

    // Launch the full screen activity.
    Intent intent = new Intent(getContext(), FullscreenVideoActivity.class);
    // REORDER_TO_FRONT brings a full-screen activity that is already running to the front instead
    // of starting another one.
    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    getContext().startActivity(intent);

    // startActivity returns before the activity runs, so the flag covers only the work done
    // synchronously in this method.
    _launchingFullScreen = false;
  }

  private void playVideo() {
    // The container becomes visible before play, because initView left it invisible.
    _videoContainer.setVisibility(VISIBLE);

    // If the video isn't prepared yet, the start is tracked in onReady().
    if (_videoView.getState() != CustomVideoView.State.UNPREPARED) {
      // Analytics
      _tracker.trackVideoStart(_videoView.getProgress(), _videoView.getDuration());
    }

    // Play the video
    _videoView.play();
  }

  private void pause() {
    // Pause the video
    if (_videoViewModel.model.playInContext) {
      _videoView.pause();
    }

    // Unlike the full-screen hand-off, this write dispatches. Other listeners of the view model
    // learn of the pause, while this view's own handlers skip it because _videoView is the sender.
    _videoViewModel.setPlaying(false, _videoView, ContentViewModel.DispatchChange.YES);
  }

  private void release() {
    if (_videoViewModel.model.playInContext) {
      // A stop is tracked only once the player has left UNPREPARED and no full-screen hand-off is
      // under way; unprepare then runs either way.
      if (_videoView.getState() != CustomVideoView.State.UNPREPARED && !_launchingFullScreen) {
        _tracker.trackVideoStop(_videoView.getProgress());
      }

      _videoView.unprepare();
    }
  }

  private void reset() {
    if (_currentExecutionDelegate != null) {
      _currentExecutionDelegate.cancel();
      _currentExecutionDelegate = null;
    }

    // Cleared so that the next tap starts the video instead of toggling it.
    _hasPlayedSinceLastReset = false;
    if (_videoViewModel.model.playInContext) {
      // Analytics
      _tracker.trackVideoStop(_videoView.getProgress());

      // Pause the video
      _videoView.pause();
      _videoView.seekTo(0, false);
      // Hiding controls and container puts the view back in the state initView left it in.
      _videoControls.setVisibility(INVISIBLE);
      _videoContainer.setVisibility(INVISIBLE);
    }

    // The view model is reset for every overlay, whether or not it plays in context.
    _videoViewModel.reset();
  }

  /*
   * (non-Javadoc)
   * 
   * @see bravimex.hub.content.overlays.CustomVideoView.OnFinishedListener#onFinishedPlaying()
   */
  @Override
  public void onFinishedPlaying() {
    // Tracking
    if (_videoViewModel.model.playInContext) {
      _tracker.trackVideoStop(_videoView.getProgress());
    }

    // Recording the finished point lets a later play press detect the end and rewind, and lets the
    // seek handler reset a video that hides when finished.
    _videoViewModel.setFinishedSeekTime(_videoView.getProgress());
    if (_videoViewModel.model.hideWhenFinishedPlaying) {
      _playDelegate.reset();
    } else {
      _playDelegate.pause();
    }

    // A start action is completed here, when playback ends, not when it began.
    if (_currentExecutionDelegate != null) {
      _currentExecutionDelegate.done();
      _currentExecutionDelegate = null;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public VideoOverlay getData() {
    return _videoViewModel.model;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Article getArticle() {
    return _article;
  }

  /*
   * (non-Javadoc)
   * 
   * @see bravimex.hub.content.overlays.CustomVideoView.OnReadyListener#onReady()
   */
  @Override
  public void onReady() {
    // Tracks the start that playVideo skipped because the player was still UNPREPARED, provided it
    // is now ready and playing.
    if (_videoViewModel.model.playInContext && _videoView.getState() == CustomVideoView.State.READY
        && _videoView.isPlaying()) {
      _tracker.trackVideoStart(_videoView.getProgress(), _videoView.getDuration());
    }

    // Before the first play since a reset, the newly ready player is moved to the stored position:
    // for example, a view model seek time of 5000 with player progress 0 leads to seekTo(5000,
    // true).
    if (!_hasPlayedSinceLastReset) {
      if (_videoViewModel.getSeekTime() != _videoView.getProgress()) {
        _videoView.seekTo(_videoViewModel.getSeekTime(), true);
      }
    }
  }

  @Override
  public void executeAction(OverlayAction action,
                            ExecutionDelegate delegate,
                            OnEventOverlayBinding.Type bindingType) {
    if (action instanceof StartOverlayAction) {
      // A start is ignored while an in-context video is already playing. Otherwise any earlier
      // pending delegate is cancelled, and the new one is kept until onFinishedPlaying or a
      // cancelling event.
      if (!_videoViewModel.model.playInContext || !_videoView.isPlaying()) {
        if (_currentExecutionDelegate != null) {
          _currentExecutionDelegate.cancel();
        }
        _currentExecutionDelegate = delegate;
        // post runs the play later on this view's message queue rather than inside the action
        // dispatch.
        post(new Runnable() {
          @Override
          public void run() {
            _playDelegate.play();
          }
        });
      }
    } else if (action instanceof PauseOverlayAction) {
      post(new Runnable() {
        @Override
        public void run() {
          _playDelegate.pause();
        }
      });
      // Pause and stop complete their delegate immediately, before the posted work has run; other
      // action types are ignored and their delegate is not completed.
      delegate.done();
    } else if (action instanceof StopOverlayAction) {
      post(new Runnable() {
        @Override
        public void run() {
          _playDelegate.reset();
        }
      });
      delegate.done();
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see bravimex.hub.folioview.gesture.HasOnGestureListener#getOnGestureListener()
   */
  @Override
  public OnGestureListener getOnGestureListener() {
    // One listener object serves as both the gesture and the double-tap listener.
    return _gestureListener;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
    return _gestureListener;
  }

  /*
   * (non-Javadoc)
   * 
   * @see bravimex.hub.analytics.overlays.ITrackableOverlay#getTracker()
   */
  @Override
  public OverlayTracker getTracker() {
    return _tracker;
  }

  /*
   * (non-Javadoc)
   * 
   * @see bravimex.hub.content.overlays.CustomVideoView.OnErrorListener#onError(android.media.MediaPlayer, int, int)
   */
  @Override
  public void onError(MediaPlayer mp, int what, int extra) {

    // The error codes and the overlay id are logged before any recovery.
    DpsLog.e(DpsLogCategory.VIDEO,
             "An error occurred rendering video overlay (what=%d, extra=%d) (id = %s)",
             what,
             extra,
             _videoViewModel.model.id);

    // An error cancels any pending start action instead of completing it.
    if (_currentExecutionDelegate != null) {
      _currentExecutionDelegate.cancel();
      _currentExecutionDelegate = null;
    }

    // Unload and rewind if pause was successful.
    if (_playDelegate.pause()) {
      unload();
      _videoView.seekTo(0, false);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see bravimex.hub.content.overlays.IOverlayView#getLifecycleDelegate()
   */
  @Override
  public OverlayLifecycleDelegate getLifecycleDelegate() {
    return _lifecycleDelegate;
  }

  /*
   * (non-Javadoc)
   * 
   * @see bravimex.hub.content.IPlayableContent#getPlayDelegate()
   */
  @Override
  public IPlayable getPlayDelegate() {
    return _playDelegate;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * bravimex.hub.content.overlays.CustomVideoView.OnPlayStateChangeListener#onPlayStateChange
   */
  @Override
  public void onPlayStateChange(CustomVideoView.OnPlayStateChangeListener.Playing playing) {

    // Changes reported by the player are passed on to the play delegate and logged as pause or
    // resume at the current progress; this applies only to in-context overlays.
    if (_videoViewModel.model.playInContext) {
      if (playing == CustomVideoView.OnPlayStateChangeListener.Playing.NO) {
        _playDelegate.pause();
        _tracker.trackVideoPause(_videoView.getProgress());
      } else {
        _playDelegate.play();
        _tracker.trackVideoResume(_videoView.getProgress());
      }
    }
  }

  @Override
  public void onWindowSystemUiVisibilityChanged(int visibility) {

    // Only proceed if this is Jelly bean and this view exist and it is playing.
    if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) && (_videoView != null)) {

      if (_videoView.isPlaying()) {

        // Tests only the SYSTEM_UI_FLAG_FULLSCREEN bit of the reported visibility.
        boolean systemUiFullscreen = (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;

        if (systemUiFullscreen) {
          // On this Android version the video can freeze when the system UI goes full screen, so force
          // the video to re-draw after a short delay.
          postDelayed(new Runnable() {
            @Override
            public void run() {
              DpsLog.d(DpsLogCategory.ACTIVITY, "Invalidating video to prevent freezing.");
              _videoView.invalidate();
            }
          }, 400);
        }
      }
    }
  }
}
