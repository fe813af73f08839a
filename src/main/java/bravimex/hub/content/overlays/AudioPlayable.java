/*
 * Plays one audio overlay through an Android MediaPlayer, exposing play, pause, reset, release and
 * volume control through a play delegate built in the constructor. Playback is lazy: the first
 * play() registers this object with the MediaPlaybackManager, creates the player and prepares it
 * asynchronously, and onPrepared() starts it only if the delegate is still in the PLAYING state.
 * The saved position, duration, prepared flag and audio-focus flag are shared by the delegate, the
 * player callbacks and a self-reposting progress runnable that feeds an optional ProgressListener.
 * Delegate methods that touch the player must run on the main thread.
 */
package bravimex.hub.content.overlays;

import bravimex.hub.MainApplication;
import bravimex.hub.analytics.overlays.OverlayTracker;
import bravimex.hub.content.IPlayableContent;
import bravimex.hub.content.MediaPlaybackManager;
import bravimex.hub.content.delegates.ContentPlayDelegate;
import bravimex.hub.content.delegates.IPlayable;
import bravimex.hub.content.overlays.binding.IOverlayActionTarget;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.foliomodel.AudioOverlay;
import bravimex.hub.foliomodel.OnEventOverlayBinding;
import bravimex.hub.foliomodel.OverlayAction;
import bravimex.hub.foliomodel.PauseOverlayAction;
import bravimex.hub.foliomodel.StartOverlayAction;
import bravimex.hub.foliomodel.StopOverlayAction;
import bravimex.hub.model.Article;
import bravimex.hub.model.Folio;
import bravimex.hub.utils.MediaUtils;
import bravimex.hub.utils.concurrent.CalledFromWrongThreadException;
import bravimex.hub.utils.concurrent.ThreadUtils;

import android.media.AudioManager;
import android.media.MediaPlayer;

public class AudioPlayable implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, IPlayableContent, IOverlayActionTarget
{
	/**
	 * Upper bound for the gap between progress reports; onPrepared() may lower it.
	 */
	private static final int DEFAULT_PROGRESS_UPDATE_INTERVAL = 314;

	/**
	 * Used only to shrink the progress interval in onPrepared(); zero or negative leaves the
	 * default.
	 */
	private final int _pauseAssetCount;

	// dependencies
	private final OverlayTracker _tracker;
	private final ThreadUtils _threadUtils;
	private final MediaUtils _mediaUtils;
	private final AudioManager _audioManager;
	private final MediaPlaybackManager _mediaPlaybackManager;

	// data
	private final Article _article;
	private final AudioOverlay _audioOverlay;

	// play delegate
	private final IPlayable _playDelegate;

	// media player
	private MediaPlayer _mediaPlayer = null;
	/**
	 * Last known playback position, kept across release() so the next prepare can seek back to it;
	 * reset() sets it to 0.
	 */
	private int _seekProgress = 0;
	private int _duration = 0;
	private boolean _hasDeviceAudioFocus = false;
	/**
	 * True only between onPrepared() and the next release or reset; player calls that need a
	 * prepared player check it first.
	 */
	private boolean _isMediaPlayerPrepared = false;

	// progress listener
	public interface ProgressListener
	{
		void onProgress(final boolean isPlaying, final int position, final int duration);
	}

	private ProgressListener _progressListener = null;
	private int _progressUpdateInterval = DEFAULT_PROGRESS_UPDATE_INTERVAL;
	/**
	 * Reports progress and reposts itself only while the player is playing, so the loop ends by
	 * itself on pause, completion or release.
	 */
	private final Runnable _progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (_progressListener != null)
			{
				if (_mediaPlayer != null && _isMediaPlayerPrepared)
				{
					boolean isPlaying = false;
					try
					{
						isPlaying = _mediaPlayer.isPlaying();
						_seekProgress = _mediaPlayer.getCurrentPosition();
					}
					catch (IllegalStateException e)
					{
						// player is in an invalid state; report the last known progress
					}

					_progressListener.onProgress(isPlaying, _seekProgress, _duration);

					if (isPlaying)
					{
						_threadUtils.postOnUiThread(_progressRunnable, _progressUpdateInterval, true);
					}
				}
				else
				{
					_progressListener.onProgress(false, _seekProgress, _duration);
				}
			}

			// Runs on every pass where nothing is playing, including a pass from a newly set
			// listener while paused.
			if (_mediaPlayer == null || !_mediaPlayer.isPlaying())
			{
				_tracker.trackStop();
			}
		}
	};

	public AudioPlayable(Article article, AudioOverlay overlay, int pauseAssetCount, OverlayTracker tracker, ThreadUtils threadUtils, MediaUtils mediaUtils, MediaPlaybackManager manager)
	{
		_pauseAssetCount = pauseAssetCount;
		_tracker = tracker;
		_threadUtils = threadUtils;
		_mediaUtils = mediaUtils;
		_audioManager = _mediaUtils.getAudioManager();
		_mediaPlaybackManager = manager;
		_article = article;
		_audioOverlay = overlay;

		// Each overridden method acts on the player only when the base delegate's method returns
		// true; the base class keeps the play state and volume.
		_playDelegate = new ContentPlayDelegate(this)
		{
			@Override
			public boolean play()
			{
				if (!_threadUtils.isMainThread())
				{
					throw new CalledFromWrongThreadException("Must call play() on main thread");
				}

				if (super.play())
				{
					_tracker.trackStart(false);

					// No player yet: build and prepare one; the actual start happens later in
					// onPrepared().
					if (_mediaPlayer == null)
					{
						try
						{
							DpsLog.d(DpsLogCategory.AUDIO, "Audio media player is null. Preparing player for playback. continuePlayingInBackground=%b, id=%s",
									_audioOverlay.continuePlayingInBackground, _audioOverlay.id);

							// Background overlays are handed to the manager as the background
							// playable, which the notification service reads; others become the
							// focus content.
							if (_audioOverlay.continuePlayingInBackground)
							{
								_mediaPlaybackManager.setBackgroundAudioPlayable(AudioPlayable.this);
							}
							else
							{
								_mediaPlaybackManager.setFocusContent(AudioPlayable.this);
							}

							_mediaPlayer = _mediaUtils.getMediaPlayer();
							_mediaPlayer.setOnCompletionListener(AudioPlayable.this);
							_mediaPlayer.setOnErrorListener(AudioPlayable.this);
							_mediaPlayer.setOnPreparedListener(AudioPlayable.this);
							_mediaPlayer.setDataSource(MainApplication.getAppContext(), _audioOverlay.uri);
							_mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
							_mediaPlayer.prepareAsync();
						}
						catch (Exception e)
						{
							// On any setup failure, reset() zeroes the position and release()
							// frees the half-built player, so a later play() starts from scratch.
							DpsLog.e(DpsLogCategory.AUDIO, e, "Failed to setDataSource for overlay %s", _audioOverlay.id);

							reset();
							release();
						}
					}
					else if (_isMediaPlayerPrepared && !_mediaPlayer.isPlaying())
					{
						gainFocusAndStartPlaying();
					}

					return true;
				}

				return false;
			}

			@Override
			public boolean pause()
			{
				if (!_threadUtils.isMainThread())
				{
					throw new CalledFromWrongThreadException("Must call pause() on main thread");
				}

				if (super.pause())
				{
					if (_mediaPlayer != null && _mediaPlayer.isPlaying())
					{
						DpsLog.d(DpsLogCategory.AUDIO, "Pausing audio overlay: %s", _audioOverlay.id);
						_mediaPlayer.pause();
					}

					_tracker.trackStop();

					return true;
				}

				return false;
			}

			@Override
			public void release()
			{
				if (!_threadUtils.isMainThread())
				{
					throw new CalledFromWrongThreadException("Must call release() on main thread");
				}

				super.release();

				if (_mediaPlayer != null)
				{
					DpsLog.d(DpsLogCategory.AUDIO, "Releasing audio overlay: %s", _audioOverlay.id);

					// The listener is told playback stopped before the player goes away, since the
					// progress runnable stops reporting once the player is null.
					if (_progressListener != null)
					{
						_progressListener.onProgress(false, _seekProgress, _duration);
					}

					// The position is saved so the next play() seeks back to it in onPrepared()
					// after re-preparing.
					_seekProgress = _mediaPlayer.getCurrentPosition();
					_mediaPlayer.release();
					_mediaPlayer = null;
					_isMediaPlayerPrepared = false;

					abandonFocus();
				}
			}

			@Override
			public boolean reset()
			{
				if (!_threadUtils.isMainThread())
				{
					throw new CalledFromWrongThreadException("Must call reset() on main thread");
				}

				// Position is zeroed and reported even when the base reset() returns false.
				_seekProgress = 0;

				if (_progressListener != null)
				{
					_progressListener.onProgress(false, _seekProgress, _duration);
				}

				if (super.reset())
				{
					DpsLog.d(DpsLogCategory.AUDIO, "Resetting audio overlay: %s", _audioOverlay.id);

					if (_mediaPlayer != null)
					{
						_mediaPlayer.release();
						_mediaPlayer = null;
						_isMediaPlayerPrepared = false;

						abandonFocus();
					}

					return true;
				}

				return false;
			}

			@Override
			public boolean changeVolume(float volume)
			{
				if (super.changeVolume(volume))
				{
					// An unprepared player is skipped; onPrepared() applies the delegate's stored
					// volume later.
					if (_mediaPlayer != null && _isMediaPlayerPrepared)
					{
						_mediaPlayer.setVolume(volume, volume);
					}

					return true;
				}

				return false;
			}
		};
	}

	public void setProgressListener(ProgressListener listener)
	{
		_progressListener = listener;

		// Posts an immediate report so a new listener gets the current state at once.
		if (_progressListener != null)
		{
			_threadUtils.postOnUiThread(_progressRunnable, 0, true);
		}
	}

	public AudioOverlay getAudioOverlay()
	{
		return _audioOverlay;
	}

	public Article getArticle()
	{
		return _article;
	}

	private void gainFocusAndStartPlaying()
	{
		DpsLog.d(DpsLogCategory.AUDIO, "Gain focus and start playing audio for overlay %s", _audioOverlay.id);

		int audioFocusRequestResult = _audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

		// If focus is denied the delegate is paused, so its state does not stay PLAYING over a
		// silent player.
		if (audioFocusRequestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
		{
			_hasDeviceAudioFocus = true;
			_mediaPlayer.start();

			if (_progressListener != null)
			{
				_threadUtils.postOnUiThread(_progressRunnable, 0, true);
			}
		}
		else
		{
			_playDelegate.pause();
		}
	}

	private void abandonFocus()
	{
		// The flag makes this a no-op unless focus was actually granted, so focus is abandoned at
		// most once per grant.
		if (_hasDeviceAudioFocus)
		{
			_hasDeviceAudioFocus = false;
			_audioManager.abandonAudioFocus(this);
		}
	}

	public OverlayTracker getTracker()
	{
		return _tracker;
	}

	public String getDisplayTitle()
	{
		String title = _article.getTitle();
		// A null or blank title falls back to the overlay id; for example a title of "   " yields
		// the id.
		title = title == null || title.trim().isEmpty() ? _audioOverlay.id : title;

		return title.trim();
	}

	public String getDisplaySubtext()
	{
		String subtext = null;
		Folio folio = _article.getFolio();

		if (folio != null)
		{
			subtext = folio.getFolioNumber();

			// A blank folio number falls back to the magazine title; with no folio or no usable
			// value the result is "".
			if (subtext == null || subtext.trim().isEmpty())
			{
				subtext = folio.getMagazineTitle();
			}
		}

		return subtext == null ? "" : subtext.trim();
	}

	public int getDuration()
	{
		return _duration;
	}

	public int getProgress()
	{
		return _seekProgress;
	}

	@Override
	public IPlayable getPlayDelegate()
	{
		return _playDelegate;
	}

	@Override
	public void executeAction(OverlayAction action, IOverlayActionTarget.ExecutionDelegate delegate, OnEventOverlayBinding.Type trigger)
	{
		if (action instanceof StartOverlayAction)
		{
			_playDelegate.play();
		}
		else if (action instanceof PauseOverlayAction)
		{
			_playDelegate.pause();
		}
		else if (action instanceof StopOverlayAction)
		{
			// Stop is reset then release: the position goes back to 0 and the player is freed, so
			// the next start plays from the beginning.
			_playDelegate.reset();
			_playDelegate.release();
		}
	}

	@Override
	public void onPrepared(MediaPlayer player)
	{
		// Callbacks from a player other than the current one are ignored.
		if (player != null && _mediaPlayer == player)
		{
			DpsLog.d(DpsLogCategory.AUDIO, "Audio finished preparing. %s", _audioOverlay.id);

			_isMediaPlayerPrepared = true;
			_duration = _mediaPlayer.getDuration();

			if (_duration > 0 && _pauseAssetCount > 0)
			{
				// Keeps at least two progress reports per pause asset: 60000 ms with 100 assets
				// gives 60000 / 100 / 2 = 300, below 314; a short clip with many assets can bring
				// it to 0 through integer division.
				_progressUpdateInterval = Math.min(DEFAULT_PROGRESS_UPDATE_INTERVAL, _duration / _pauseAssetCount / 2);
			}

			_mediaPlayer.seekTo(_seekProgress);
			_mediaPlayer.setVolume(_playDelegate.getVolume(), _playDelegate.getVolume());

			// Starts only when the delegate is PLAYING, so a pause or reset issued during
			// preparation is respected.
			switch (_playDelegate.getPlayState())
			{
				default:
				case RESET:
				case PAUSED:
					break;

				case PLAYING:
					gainFocusAndStartPlaying();
					break;
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer player)
	{
		if (player != null && _mediaPlayer == player)
		{
			DpsLog.d(DpsLogCategory.AUDIO, "Audio play completed. Resetting overlay. %s", _audioOverlay.id);

			// Completion ends playback like a stop action, so a replay starts from position 0.
			_tracker.trackStop();
			_playDelegate.reset();
			_playDelegate.release();
		}
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra)
	{
		DpsLog.e(DpsLogCategory.AUDIO, "An error occured preparing audio for playback (what=%d, extra=%d) (id = %s)", what, extra, _audioOverlay.id);

		// Returning false lets MediaPlayer go on to call onCompletion(), which resets and releases
		// this overlay.
		return false;
	}

	@Override
	public void onAudioFocusChange(int focusChange)
	{
		switch (focusChange)
		{
			case AudioManager.AUDIOFOCUS_GAIN:
				DpsLog.d(DpsLogCategory.AUDIO, "Gained audio focus. Restoring the audio volume back to normal. %s", _audioOverlay.id);
				// Restores full volume after ducking; changeVolume() applies it to the player only
				// if it is prepared.
				_playDelegate.changeVolume(1f);
				break;

			case AudioManager.AUDIOFOCUS_LOSS:
				DpsLog.d(DpsLogCategory.AUDIO, "Lost audio focus. Resetting the audio overlay. %s", _audioOverlay.id);
				// Permanent loss pauses and also frees the player; the saved position lets a later
				// play() resume.
				_playDelegate.pause();
				_playDelegate.release();
				break;

			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				DpsLog.d(DpsLogCategory.AUDIO, "Lost audio focus. Pausing the audio overlay. %s", _audioOverlay.id);
				_playDelegate.pause();
				break;

			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				DpsLog.d(DpsLogCategory.AUDIO, "Temporarily lost audio focus. Decreasing the audio volume until focus is restored. %s", _audioOverlay.id);
				// Ducking lowers volume to 0.2 instead of pausing; regaining focus brings it back
				// to 1.
				_playDelegate.changeVolume(0.2f);
				break;

			default:
				DpsLog.v(DpsLogCategory.AUDIO, "Unhandled audio focus change %d - %s", focusChange, _audioOverlay.id);
				break;
		}
	}
}
