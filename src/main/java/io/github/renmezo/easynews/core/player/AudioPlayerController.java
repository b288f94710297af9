/*
 * A screen's connection to the audio service: connect() binds a MediaBrowserCompat to the service
 * and, once connected, builds a MediaControllerCompat on the service's session, registers the
 * screen's callback on it and replays the current metadata and state to it; disconnect() undoes
 * that. Subclasses that must act once connected override onConnected.
 */
package io.github.renmezo.easynews.core.player;

import android.content.ComponentName;
import android.content.Context;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;

public class AudioPlayerController {
    private final Context context;
    private final Class<? extends MediaBrowserServiceCompat> serviceClass;
    private final MediaControllerCompat.Callback callback;

    private MediaBrowserCompat mediaBrowser;
    private MediaControllerCompat mediaController;

    public AudioPlayerController(Context context, Class<? extends MediaBrowserServiceCompat> serviceClass,
                                 MediaControllerCompat.Callback callback) {
        this.context = context;
        this.serviceClass = serviceClass;
        this.callback = callback;
    }

    public void connect() {
        if (mediaBrowser == null) {
            mediaBrowser = new MediaBrowserCompat(context, new ComponentName(context, serviceClass),
                    new ConnectionCallback(), null);
            mediaBrowser.connect();
        }
    }

    public void disconnect() {
        if (mediaController != null) {
            mediaController.unregisterCallback(callback);
            mediaController = null;
        }
        if (mediaBrowser != null) {
            mediaBrowser.disconnect();
            mediaBrowser = null;
        }
    }

    public boolean isConnected() {
        return mediaController != null;
    }

    public boolean isPlaying() {
        return mediaController != null && mediaController.getPlaybackState() != null
                && mediaController.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING;
    }

    public MediaControllerCompat getMediaController() {
        return mediaController;
    }

    /**
     * Called once the controller is ready.
     */
    protected void onConnected(MediaControllerCompat controller) {
    }

    private class ConnectionCallback extends MediaBrowserCompat.ConnectionCallback {
        @Override
        public void onConnected() {
            mediaController = new MediaControllerCompat(context, mediaBrowser.getSessionToken());
            mediaController.registerCallback(callback);
            callback.onMetadataChanged(mediaController.getMetadata());
            callback.onPlaybackStateChanged(mediaController.getPlaybackState());
            AudioPlayerController.this.onConnected(mediaController);
        }

        @Override
        public void onConnectionSuspended() {
            mediaController = null;
        }
    }
}
