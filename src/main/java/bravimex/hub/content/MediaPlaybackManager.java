package bravimex.hub.content;

import bravimex.hub.MainApplication;
import bravimex.hub.content.delegates.IPlayable;
import bravimex.hub.content.overlays.AudioPlayable;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.foliomodel.AudioOverlay;
import bravimex.hub.folioview.FolioActivity;
import bravimex.hub.model.Folio;
import bravimex.hub.signal.Signal;
import bravimex.hub.utils.ActivityLifecycleService;
import bravimex.hub.utils.MediaUtils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.view.KeyEvent;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Handles the playing of audio content.
 * Specifically:
 *  - Ensures that only one audio element can be played at a time
 *  - Prevents focused and background audio from playing at the same time
 *  - Responds to OS audio events like headphone unplugging, etc.
 */
@Singleton
public class MediaPlaybackManager extends BroadcastReceiver
{
    // Audio that should play when an article is in focus.
    private IPlayableContent _foregroundPlayable = null;
    // State only needed for playing audio in the background. Only supports one audio file at a time
    // which will be shared amongst the article being viewed, and all future articles until stopped.
    private static AudioPlayable _backgroundAudioPlayable = null;

    @Inject
    MediaUtils _mediaUtils;
    @Inject
    ActivityLifecycleService _activityLifecycleService;

    private RemoteControlClient _backgroundAudioRemoteControlClient = null;

    /**
     * Keeps the notification service and the remote control client in step with the background
     * playable. The identity check ignores callbacks from any other content that still holds this
     * listener.
     */
    private final IPlayable.OnPlayStateChangedListener _backgroundAudioPlayStateListener = new IPlayable.OnPlayStateChangedListener()
    {
        @Override
        public void onPlayStateChange(IPlayableContent content, IPlayable.PlayState newPlayState)
        {
            if (_backgroundAudioPlayable == content)
            {
                _mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, "UPDATE_BACKGROUND_AUDIO_NOTIFICATION");

                if (_backgroundAudioRemoteControlClient != null)
                {
                    int pbState = (newPlayState == IPlayable.PlayState.PLAYING) ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED;
                    _backgroundAudioRemoteControlClient.setPlaybackState(pbState);
                }
            }
        }
    };

    /**
     * Any FolioActivity pause pauses and releases the foreground player. The reference is kept
     * unless the activity is finishing, so the same content is still handled after a resume.
     */
    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>()
    {
        @Override
        public void onDispatch(Activity activity)
        {
            if (activity instanceof FolioActivity &&
                _foregroundPlayable != null)
            {
                IPlayable foregroundPlayDelegate = _foregroundPlayable.getPlayDelegate();

                // pause and release the player to ensure it does not retain a lock
                foregroundPlayDelegate.pause();
                foregroundPlayDelegate.release();

                if (activity.isFinishing())
                {
                    // If this activity was finished, then stop handling the play state here.
                    _foregroundPlayable = null;
                }
            }
        }
    };

    @Inject
    public MediaPlaybackManager()
    {
        // If the application graph is absent, the injected fields are still null. The paused
        // handler below is then never registered, even if the adapter injects the fields
        // afterwards.
        if(MainApplication.getApplication() != null)
        {
            // Inject members through the application graph when the application is available.
            MainApplication.getApplication().getApplicationGraph().inject(this);
        }

        if (_activityLifecycleService != null &&
            _activityLifecycleService.getActivityPausedSignal() != null)
        {
            _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
        }
    }

    /**
     * Sets the content that is in focus.
     * Prevents background audio from playing simultaneously with any other audio content.
     */
    public void setFocusContent(IPlayableContent playableContent)
    {
        // Identity comparison: passing the current content again does nothing. The old foreground
        // content is always stopped and cleared before the new one is stored. Background audio
        // stops only when the new content is non-null.
        if (_foregroundPlayable != playableContent)
        {
            // If there is new audio content, then stop any background audio. Otherwise do not stop the background audio.
            stopPlayables(playableContent != null, true);

            _foregroundPlayable = playableContent;
        }
    }

    /**
     * Supports playing and stopping of one audio file in the background.
     */
    public void setBackgroundAudioPlayable(AudioPlayable playableAudio)
    {
        if (_backgroundAudioPlayable != playableAudio)
        {
            // If the new playableAudio is null, do not stop any audio in the view port. We are only stopping the background audio.
            // If the new playableAudio is NOT null, then stop any audio in the view port.
            stopPlayables(true, playableAudio != null);

            if (_backgroundAudioPlayable != null)
            {
                // Remove the listener from the old instance
                _backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(null);
            }

            _backgroundAudioPlayable = playableAudio;

            // only set the listener if we are playing audio in the background.
            if (_backgroundAudioPlayable != null)
            {
                _backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(_backgroundAudioPlayStateListener);
                // Fires the listener once right away so the notification and remote control show
                // the new playable's current play state.
                _backgroundAudioPlayStateListener.onPlayStateChange(_backgroundAudioPlayable, _backgroundAudioPlayable.getPlayDelegate().getPlayState());
            }
        }

        // Runs on every call, even when the playable did not change, so the remote control client
        // is registered again and its metadata refreshed. A null playable means background audio
        // ended, and the client is unregistered.
        if (_backgroundAudioPlayable != null)
        {
            _backgroundAudioRemoteControlClient = _mediaUtils.registerRemoteControlClient(this);

            final String displaySubtext = _backgroundAudioPlayable.getDisplaySubtext();

            // The single subtext fills the author, artist and album fields.
            _backgroundAudioRemoteControlClient.editMetadata(true).
                putString(MediaMetadataRetriever.METADATA_KEY_TITLE, _backgroundAudioPlayable.getDisplayTitle()).
                putString(MediaMetadataRetriever.METADATA_KEY_AUTHOR, displaySubtext).
                putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, displaySubtext).
                putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, displaySubtext).
                putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, _backgroundAudioPlayable.getDuration()).
                apply();

            _backgroundAudioRemoteControlClient.setPlaybackState((_backgroundAudioPlayable.getPlayDelegate().getPlayState() == IPlayable.PlayState.PLAYING) ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
        }
        else if (_backgroundAudioRemoteControlClient != null)
        {
            _mediaUtils.unregisterRemoteControlClient(_backgroundAudioRemoteControlClient);
            _backgroundAudioRemoteControlClient = null;
        }
    }

    /**
     * Stops the background and/or foreground playables as requested.
     */
    private void stopPlayables(boolean stopBackground, boolean stopForeground)
    {
        // The background reference is kept after stopping, so getBackgroundAudioPlayable still
        // returns it. Only the foreground reference is cleared.
        if (_backgroundAudioPlayable != null &&
            stopBackground)
        {
            IPlayable backgroundPlayDelegate = _backgroundAudioPlayable.getPlayDelegate();

            backgroundPlayDelegate.pause();
            backgroundPlayDelegate.release();
        }

        if (_foregroundPlayable != null &&
            stopForeground)
        {
            IPlayable foregroundPlayDelegate = _foregroundPlayable.getPlayDelegate();

            foregroundPlayDelegate.pause();
            foregroundPlayDelegate.release();
            _foregroundPlayable = null;
        }
    }

    public IPlayableContent getFocusContent()
    {
        return _foregroundPlayable;
    }

    public AudioPlayable getBackgroundAudioPlayable()
    {
        return _backgroundAudioPlayable;
    }

    /**
     * Uses reset rather than pause before release. It drops the foreground content so the next
     * article starts with none.
     */
    public void onFocusArticleChanged()
    {
        if (_foregroundPlayable != null)
        {
            IPlayable foregroundPlayDelegate = _foregroundPlayable.getPlayDelegate();

            foregroundPlayDelegate.reset();

            // Release our lock on the media player.
            foregroundPlayDelegate.release();
            _foregroundPlayable = null;
        }
    }

    //--------------------------------------------------------------------------------------------
    // BroadcastReceiver
    //--------------------------------------------------------------------------------------------

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String intentAction = intent.getAction();
        // The extra is only expected on media button intents. keyEvent is dereferenced only after
        // that action check succeeds.
        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intentAction))
        {
            // Only foreground content that is an AudioPlayable is paused; other playable types are
            // left as they are.
            if (_foregroundPlayable instanceof AudioPlayable)
            {
                IPlayable foregroundPlayDelegate = _foregroundPlayable.getPlayDelegate();
                AudioOverlay audioOverlay = ((AudioPlayable)_foregroundPlayable).getAudioOverlay();

                DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing foreground audio. %s", audioOverlay.id);

                foregroundPlayDelegate.pause();
            }

            if (_backgroundAudioPlayable != null)
            {
                IPlayable backgroundPlayDelegate = _backgroundAudioPlayable.getPlayDelegate();
                AudioOverlay audioOverlay = _backgroundAudioPlayable.getAudioOverlay();

                DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing background audio. %s", audioOverlay.id);

                backgroundPlayDelegate.pause();
            }
        }
        else if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction) &&
                 _backgroundAudioPlayable != null &&
                 keyEvent.getAction() == KeyEvent.ACTION_UP)
        {
            // Only key releases are handled, so one press sends one command. Background audio is
            // driven through the service, and unmatched keys send nothing.
            String cmd = null;

            switch (keyEvent.getKeyCode())
            {
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                {
                    cmd = "PAUSE_BACKGROUND_AUDIO";
                    break;
                }
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                {
                    cmd = "PLAY_BACKGROUND_AUDIO";
                    break;
                }
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // The headset hook acts as a play/pause toggle.
                case KeyEvent.KEYCODE_HEADSETHOOK:
                {
                    cmd = "TOGGLE_BACKGROUND_AUDIO";
                    break;
                }
                case KeyEvent.KEYCODE_MEDIA_STOP:
                {
                    cmd = "STOP_BACKGROUND_AUDIO";
                    break;
                }
            }

            if (cmd != null)
            {
                _mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, cmd);
            }
        }
    }

    public void informOfArchive(Folio folio)
    {
        stopBackgroundAudio(folio);
    }

    public void informOfDownloadCancellation(Folio folio)
    {
        stopBackgroundAudio(folio);
    }

    private void stopBackgroundAudio(Folio folio)
    {
        // The folio is compared by identity. The reference is not cleared here; stopping is left
        // to the service command.
        if (_backgroundAudioPlayable != null &&
            _backgroundAudioPlayable.getArticle().getFolio() == folio)
        {
            _mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, "STOP_BACKGROUND_AUDIO");
        }
    }
}
