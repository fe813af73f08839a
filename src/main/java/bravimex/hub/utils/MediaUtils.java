/*
 * Wraps the system AudioManager for media playback. It registers a receiver class as the
 * media-button target and attaches a RemoteControlClient whose button presses are broadcast to
 * that receiver. It also hands out new MediaPlayer objects and starts the background audio
 * service. registerRemoteControlClient records the receiver component, and
 * unregisterRemoteControlClient uses that record and then clears it.
 */
package bravimex.hub.utils;

import bravimex.hub.MainApplication;
import bravimex.hub.content.overlays.AudioPlayable;
import bravimex.hub.content.overlays.BackgroundAudioService;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MediaUtils {

    private final AudioManager _audioManager;

    /**
     * Component from the last registerRemoteControlClient call; null before the first call and
     * after unregistering. A second registration overwrites it.
     */
    private ComponentName _remoteControlReceiver;

    @Inject
    public MediaUtils() {
        _audioManager = (AudioManager) MainApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Registers a broadcast receiver as a MediaButtonEventReceiver
     */
    public void registerMediaButtonEventReceiver(final BroadcastReceiver broadcastReceiver) {
        // Only the receiver's package and runtime class name identify the target; the instance
        // itself is not kept.
        final ComponentName componentName = new ComponentName(
                MainApplication.getAppContext().getPackageName(),
                broadcastReceiver.getClass().getName());

        _audioManager.registerMediaButtonEventReceiver(componentName);
    }

    /**
     * Registers the broadcast receiver as a MediaButtonEventReceiver and
     * registers a RemoteControlClient whose media button intents are sent
     * to that receiver.
     *
     * @return an instance of the RemoteControlClient
     */
    public RemoteControlClient registerRemoteControlClient(final BroadcastReceiver broadcastReceiver) {
        // Ensure that a MediaButtonEventReceiver is already registered for this component.
        registerMediaButtonEventReceiver(broadcastReceiver);

        final ComponentName componentName = new ComponentName(
                MainApplication.getAppContext().getPackageName(),
                broadcastReceiver.getClass().getName());

        // Kept so that unregisterRemoteControlClient can also drop the media-button receiver.
        _remoteControlReceiver = componentName;

        final Intent buttonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        buttonIntent.setComponent(componentName);
        // With request code 0 and no flags, calls for the same component get back a matching
        // PendingIntent.
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(MainApplication.getAppContext(), 0, buttonIntent, 0);
        final RemoteControlClient remoteControlClient = new RemoteControlClient(pendingIntent);

        _audioManager.registerRemoteControlClient(remoteControlClient);

        // Only the play, pause and stop keys are advertised.
        remoteControlClient.setTransportControlFlags(
                RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                RemoteControlClient.FLAG_KEY_MEDIA_STOP);

        return remoteControlClient;
    }

    /**
     * Unregisters the RemoteControlClient
     */
    public void unregisterRemoteControlClient(final RemoteControlClient remoteControlClient) {
        _audioManager.unregisterRemoteControlClient(remoteControlClient);
        // With no recorded receiver, only the client is unregistered and the receiver step is
        // skipped.
        if (_remoteControlReceiver != null) {
            _audioManager.unregisterMediaButtonEventReceiver(_remoteControlReceiver);
            _remoteControlReceiver = null;
        }
    }

    public AudioManager getAudioManager() {
        return _audioManager;
    }

    public MediaPlayer getMediaPlayer() {
        // Each call returns a new player that the caller owns and must release.
        return new MediaPlayer();
    }

    /**
     * Starts BackgroundAudioService with the given action for the playable's audio.
     */
    public void startBackgroundAudioService(final AudioPlayable playable, final String action) {
        final Intent intent = new Intent(action);
        // String.valueOf turns a null uri into the text "null" instead of throwing.
        intent.putExtra("playable_uri", String.valueOf(playable.getAudioOverlay().uri));
        intent.setClassName(BackgroundAudioService.PACKAGE_NAME, BackgroundAudioService.CLASS_NAME);
        MainApplication.getAppContext().startService(intent);
    }
}
