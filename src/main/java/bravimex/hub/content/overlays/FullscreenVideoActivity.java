/*
 * Runs a full screen player for the video overlay that the injected folio view model names, and
 * hands the result back when leaving. onCreate reads the request, wires the video view to its
 * controls and tracker, then seeks to the saved time and plays if the overlay was playing. The
 * control buttons reach the view through signal handlers, while the end of the video and the full
 * screen button both call finish. The onPause that follows a finish is where the state is written
 * back, and _viewModel being null tells later calls there is nothing left to do.
 */
package bravimex.hub.content.overlays;

import bravimex.hub.MainApplication;
import bravimex.hub.R;
import bravimex.hub.content.delegates.IPlayable;
import bravimex.hub.folioview.model.ContentViewModel;
import bravimex.hub.folioview.model.FolioViewModel;
import bravimex.hub.folioview.model.VideoOverlayViewModel;
import bravimex.hub.signal.Signal;
import bravimex.hub.utils.DpsActivity;

import android.os.Bundle;
import android.view.View;

import javax.inject.Inject;

/**
 * Plays the video overlay that the folio view model holds as its full screen video, starting at
 * the view model's seek time and play state. On leaving, it writes the position and play state
 * back to the view model, with itself as sender, so the overlay in the article picks them up, and
 * clears the full screen video.
 */
public class FullscreenVideoActivity extends DpsActivity {

    /**
     * Injected in onCreate before it is read; it carries the full screen request in and gets it
     * back cleared.
     */
    @Inject FolioViewModel _folioViewModel;

    /**
     * Null until onCreate finds a request, when there was none, and once onPause has handed the
     * state back.
     */
    private VideoOverlayViewModel _viewModel = null;
    private CustomVideoView _videoView = null;
    private CustomVideoControls _videoControls = null;

    /**
     * The value is the state the controls ask for: PLAYING plays, any other value pauses.
     */
    private final Signal.Handler<IPlayable.PlayState> _togglePlayClickedHandler = new Signal.Handler<IPlayable.PlayState>() {
        @Override
        public void onDispatch(IPlayable.PlayState value) {
            if (value == IPlayable.PlayState.PLAYING) {
                _videoView.play();
            } else {
                _videoView.pause();
            }
        }
    };

    /**
     * finish leads to an onPause with isFinishing true, which writes the position back.
     */
    private final Signal.Handler<Void> _fullscreenClickedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void value) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before _folioViewModel is read on the next step.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _viewModel = _folioViewModel.getFullscreenVideoOverlay();
        if (_viewModel == null) {
            // Nothing asked for full screen, as after the process was restarted.
            finish();
            return;
        }

        setContentView(R.layout.fullscreen_video);
        _videoView = (CustomVideoView) findViewById(R.id.fullscreen_video_view);
        _videoControls = (CustomVideoControls) findViewById(R.id.fullscreen_video_controls);

        _videoView.setDataUri(_viewModel.model.uri);
        _videoView.addOnPlayStateChangeListener(new CustomVideoView.OnPlayStateChangeListener() {
            @Override
            public void onPlayStateChange(Playing isPlaying) {
                if (isPlaying == Playing.YES) {
                    _viewModel.getTracker().trackVideoStart(_videoView.getProgress(), _videoView.getDuration());
                }
            }
        });
        // The finished time is set before finish, so it is on the view model when onPause writes
        // back the rest.
        _videoView.addOnFinishedListener(new CustomVideoView.OnFinishedListener() {
            @Override
            public void onFinishedPlaying() {
                _viewModel.getTracker().trackVideoStop(_videoView.getProgress());
                _viewModel.setFinishedSeekTime(_videoView.getProgress());
                finish();
            }
        });
        // A tap on the video shows or hides the controls.
        _videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _videoControls.setVisibility(_videoControls.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }
        });

        // The controls get the view before their seek bar is set to the saved time.
        _videoControls.setCustomVideoView(_videoView);
        _videoControls.getTogglePlayClickedSignal().add(_togglePlayClickedHandler);
        _videoControls.getFullscreenClickedSignal().add(_fullscreenClickedHandler);
        _videoControls.setSeekBarProgress(_viewModel.getSeekTime());
        _videoControls.setHideTimerEnabled(true);
        _videoControls.setVisibility(View.VISIBLE);

        _videoView.seekTo(_viewModel.getSeekTime(), true);
        if (_viewModel.isPlaying()) {
            _videoView.play();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (_viewModel == null) {
            return;
        }

        // Only a finishing activity hands its state back; a pause for any other reason just pauses
        // the video.
        if (isFinishing()) {
            // Position and play state are read before close, so the values written back are those
            // of the open player.
            int seekTime = _videoView.getProgress();
            boolean playing = _videoView.isPlaying();
            _videoView.close();

            // Cleared before the dispatches below, so anything reacting to them already sees no
            // full screen video.
            _folioViewModel.setFullscreenVideoOverlay(null);
            // The video view is passed as the sender of both changes.
            _viewModel.setSeekTime(seekTime, _videoView, ContentViewModel.DispatchChange.YES);
            _viewModel.setPlaying(playing, _videoView, ContentViewModel.DispatchChange.YES);
            // A later onPause then returns early instead of writing back twice.
            _viewModel = null;
        } else {
            _videoView.pause();
        }
    }
}
