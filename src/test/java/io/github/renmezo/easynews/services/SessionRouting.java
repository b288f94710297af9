/*
 * Routes media-controller calls to one session callback inside a Robolectric test. The session
 * shadow records the callback, its handler and the latest metadata in static fields. The
 * controller shadow registers each new controller and forwards commands, and the transport shadow
 * forwards playback actions, all posted on the session's handler. Calls made before any callback
 * is set are dropped. startService() resets the shared state, creates AudioPlayerService and
 * registers its binder for binding. It must run before the activity or any controller is built, so
 * nothing from an earlier test reaches the new session.
 */
package io.github.renmezo.easynews.services;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.media.MediaBrowserServiceCompat;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Under Robolectric no system media-session service carries a controller's calls to its session. These
 * shadows do it for the one session the tests run (transport controls, commands, metadata), and
 * startService() makes AudioPlayerService the service that MediaBrowserCompat binds to.
 * Use with @Config(shadows = {SessionRouting.Session.class, SessionRouting.Controller.class, SessionRouting.Transport.class}).
 */
public class SessionRouting {
    /**
     * Callback from the latest setCallback; null until then, and post() drops every call while it
     * is null.
     */
    private static MediaSession.Callback callback;
    /**
     * Set only together with callback, so it is always assigned by the time post() uses it.
     */
    private static Handler handler;
    /**
     * Latest metadata the session published, replayed to each controller constructed afterwards.
     */
    private static MediaMetadata metadata;
    /**
     * Controllers constructed since the last startService(); setMetadata notifies each of them.
     */
    private static final List<MediaController> controllers = new ArrayList<>();

    /**
     * Clears callback, metadata and controllers first so a test starts without the previous test's
     * session; handler keeps its old value but post() never uses it until a new callback arrives.
     */
    public static AudioPlayerService startService() {
        callback = null;
        metadata = null;
        controllers.clear();
        Application app = RuntimeEnvironment.getApplication();
        AudioPlayerService service = Robolectric.buildService(AudioPlayerService.class).create().get();
        // Registers the binder returned for the media-browser interface under the service's
        // component, so a later bindService to that component receives this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioPlayerService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        return service;
    }

    /**
     * Queues r on the session handler rather than running it inline, so the callback gets calls in
     * order on its own looper and only once that looper is idled.
     */
    private static void post(Runnable r) {
        if (callback != null) handler.post(r);
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @Implementation
        protected void setCallback(MediaSession.Callback cb, Handler h) {
            callback = cb;
            // A null handler falls back to the main looper, the one the tests idle.
            handler = h != null ? h : new Handler(Looper.getMainLooper());
        }

        @Implementation
        protected void setMetadata(MediaMetadata m) {
            // Stored before notifying, so a controller built later still picks this value up in
            // its constructor.
            metadata = m;
            for (MediaController c : controllers) {
                ((ShadowMediaController) Shadow.extract(c)).executeOnMetadataChanged(m);
            }
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject
        MediaController real;

        @Implementation
        protected void __constructor__(android.content.Context c, MediaSession.Token t) {
            super.__constructor__(c, t);
            // Registering here lets setMetadata reach this controller; the list only grows until
            // the next startService().
            controllers.add(real);
            // Replays the last known metadata, which is null if the session has not set any yet.
            setMetadata(metadata);
        }

        @Implementation
        protected void sendCommand(String cmd, Bundle args, ResultReceiver rr) {
            // Posted like the transport calls, so the result receiver fires only after the
            // handler's looper runs.
            post(() -> callback.onCommand(cmd, args, rr));
        }
    }

    /**
     * Each transport action becomes the matching callback method, posted on the session handler;
     * seekTo and playFromMediaId pass their arguments through unchanged.
     */
    @Implements(MediaController.TransportControls.class)
    public static class Transport {
        @Implementation protected void play() { post(() -> callback.onPlay()); }
        @Implementation protected void pause() { post(() -> callback.onPause()); }
        @Implementation protected void stop() { post(() -> callback.onStop()); }
        @Implementation protected void seekTo(long pos) { post(() -> callback.onSeekTo(pos)); }
        @Implementation protected void skipToNext() { post(() -> callback.onSkipToNext()); }
        @Implementation protected void skipToPrevious() { post(() -> callback.onSkipToPrevious()); }
        @Implementation protected void playFromMediaId(String id, Bundle b) { post(() -> callback.onPlayFromMediaId(id, b)); }
    }
}
