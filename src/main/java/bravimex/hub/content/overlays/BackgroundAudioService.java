/*
 * Foreground service that shows an ongoing notification for the audio overlay the
 * MediaPlaybackManager holds as its background playable. onCreate() injects dependencies and
 * builds the notification view, then updatePlayable() fills in title and subtext, wires the toggle
 * and stop buttons to intents sent back to this service, and starts the foreground notification.
 * Each onStartCommand() re-reads the playable and maps the intent action onto its play delegate;
 * the service stops itself when there is no playable or when the state is RESET.
 */
package bravimex.hub.content.overlays;

import bravimex.hub.MainApplication;
import bravimex.hub.R;
import bravimex.hub.content.MediaPlaybackManager;
import bravimex.hub.content.delegates.IPlayable;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import javax.inject.Inject;

public class BackgroundAudioService extends Service
{
	/**
	 * Read once at class load, so the application must exist before this class is first used.
	 */
	public static final String PACKAGE_NAME = MainApplication.getApplication().getPackageName();
	public static final String CLASS_NAME = BackgroundAudioService.class.getCanonicalName();

	/**
	 * Used only by the notification's own toggle button, which flips between play and pause.
	 */
	protected static final String ACTION_TOGGLE_PLAY = "TOGGLE_BACKGROUND_AUDIO";
	public static final String ACTION_PLAY = "PLAY_BACKGROUND_AUDIO";
	public static final String ACTION_PAUSE = "PAUSE_BACKGROUND_AUDIO";
	public static final String ACTION_UPDATE = "UPDATE_BACKGROUND_AUDIO_NOTIFICATION";
	public static final String ACTION_STOP = "STOP_BACKGROUND_AUDIO";

	public static final String EXTRA_AUDIO_URI = "playable_uri";

	/**
	 * The same id is passed on every startForeground() call, so later calls replace the
	 * notification instead of adding one.
	 */
	private static final int AUDIO_NOTIFICATION_ID = 11;

	@Inject MediaPlaybackManager _mediaPlaybackManager;
	@Inject OverlayFactory _overlayFactory;

	private AudioPlayable _playable = null;
	private RemoteViews _remoteView = null;
	private NotificationCompat.Builder _builder = null;

	@Override
	public void onCreate()
	{
		// Injection must come first, since the factory and manager are used immediately below.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_remoteView = _overlayFactory.getViewForAudioNotification();
		_remoteView.setImageViewResource(R.id.audio_icon, R.drawable.notification_audio_icon);

		_builder = _overlayFactory.getBuilderForAudioNotification(this);
		_builder.setSmallIcon(R.drawable.btn_notification_play);
		_builder.setOngoing(true);
		_builder.setContent(_remoteView);

		updatePlayable();
	}

	private void updatePlayable()
	{
		// Re-read on every call because the manager's background playable can change between
		// commands.
		_playable = _mediaPlaybackManager.getBackgroundAudioPlayable();

		if (_playable == null)
		{
			DpsLog.e(DpsLogCategory.AUDIO, "Failed to retrieve background audio playable for notification. Will not display notification.");
			stopSelf();
		}
		else
		{
			String title = _playable.getDisplayTitle();
			_builder.setTicker(title);
			_remoteView.setTextViewText(R.id.audio_title, title);
			_remoteView.setTextViewText(R.id.audio_subtext, _playable.getDisplaySubtext());

			// Both intents use request code 0 but different actions, so they map to separate
			// PendingIntents; FLAG_UPDATE_CURRENT refreshes the uri extra when the playable
			// changes.
			Intent toggleIntent = new Intent(ACTION_TOGGLE_PLAY);
			toggleIntent.putExtra(EXTRA_AUDIO_URI, String.valueOf(_playable.getAudioOverlay().uri));
			toggleIntent.setClassName(PACKAGE_NAME, CLASS_NAME);
			PendingIntent pendingIntent = PendingIntent.getService(MainApplication.getAppContext(), 0, toggleIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			_remoteView.setOnClickPendingIntent(R.id.toggle_playback_button, pendingIntent);

			Intent stopIntent = new Intent(ACTION_STOP);
			stopIntent.putExtra(EXTRA_AUDIO_URI, String.valueOf(_playable.getAudioOverlay().uri));
			stopIntent.setClassName(PACKAGE_NAME, CLASS_NAME);
			pendingIntent = PendingIntent.getService(MainApplication.getAppContext(), 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			_remoteView.setOnClickPendingIntent(R.id.stop_audio_button, pendingIntent);

			startForeground(AUDIO_NOTIFICATION_ID, _builder.build());
		}
	}

	private void updatePlayState()
	{
		// Swaps the toggle icon to match the delegate state and reposts the notification.
		switch (_playable.getPlayDelegate().getPlayState())
		{
			default:
				break;

			// RESET returns before reposting, so a finished overlay leaves no notification behind.
			case RESET:
				stopSelf();
				return;

			case PLAYING:
				_remoteView.setImageViewResource(R.id.toggle_playback_button, R.drawable.btn_notification_pause);
				break;

			case PAUSED:
				_remoteView.setImageViewResource(R.id.toggle_playback_button, R.drawable.btn_notification_play);
				break;
		}

		startForeground(AUDIO_NOTIFICATION_ID, _builder.build());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// a sticky restart delivers a null intent
		String action = intent != null ? intent.getAction() : null;

		// A missing playable makes updatePlayable() call stopSelf(), and every action below is
		// then skipped.
		updatePlayable();

		if (_playable != null)
		{
			IPlayable playDelegate = _playable.getPlayDelegate();

			if (ACTION_TOGGLE_PLAY.equals(action))
			{
				switch (playDelegate.getPlayState())
				{
					default:
						break;

					case RESET:
						stopSelf();
						break;

					case PLAYING:
						playDelegate.pause();
						break;

					case PAUSED:
						playDelegate.play();
						break;
				}
			}
			else if (ACTION_PLAY.equals(action))
			{
				playDelegate.play();
			}
			else if (ACTION_PAUSE.equals(action))
			{
				playDelegate.pause();
			}
			else if (ACTION_UPDATE.equals(action))
			{
				updatePlayState();
			}
			else if (ACTION_STOP.equals(action))
			{
				// The manager's background playable is cleared so a later start finds no playable
				// and stops at once.
				playDelegate.reset();
				_mediaPlaybackManager.setBackgroundAudioPlayable(null);
				stopSelf();
			}
		}

		// Sticky restarts arrive with a null intent, which matches no action and only refreshes
		// the notification.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Binding is not supported; the service is controlled only through start intents.
		return null;
	}
}
