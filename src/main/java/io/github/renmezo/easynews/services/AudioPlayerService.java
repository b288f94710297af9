/*
 * The app's audio player: a media browser service whose media session plays the playlist held in
 * PlaybackManager through one android.media.MediaPlayer. Media ids are playlist indexes. The loaded
 * item is published as session metadata (its duration once prepared, its path, artwork path and
 * source under the CUSTOM_METADATA_KEY_* keys) and the player's state as the session's playback
 * state. Custom commands: COMMAND_CLEAR_SESSION_METADATA, COMMAND_SET_SPEED, COMMAND_SET_SLEEP_TIMER,
 * COMMAND_REMOVE_SLEEP_TIMER. The service lives while screens are bound to it.
 */
package io.github.renmezo.easynews.services;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;

import io.github.renmezo.easynews.core.player.PlaybackManager;
import io.github.renmezo.easynews.preferences.PlayerChecks;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AudioPlayerService extends MediaBrowserServiceCompat implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The same actions are offered in every playback state, so controllers may send play, pause or
     * seek even when nothing is loaded; each handler checks prepared or loaded itself.
     */
    private static final long ACTIONS = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
            | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP
            | PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
            | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID;

    private MediaSessionCompat session;
    private MediaPlayer player;
    /**
     * The item the player holds (preparing or prepared); null when none.
     */
    private MediaMetadataCompat loaded;
    /** PlaybackManager's playlist version the loaded item comes from. */
    private int loadedVersion;
    /**
     * True only between onPrepared and the next reset, error, stop or load; player position, pause
     * and seek are used only while it is set.
     */
    private boolean prepared;
    /**
     * The last state published, reused by seek and speed changes to publish a new position or
     * speed without changing the state.
     */
    private int state = PlaybackStateCompat.STATE_NONE;
    private float speed;
    private Handler handler;
    private final Random random = new Random();

    /**
     * Runs on the main-thread handler and turns the sleep-timer setting off after pausing, so a
     * screen reading the preference sees no timer left.
     */
    private final Runnable sleepTask = () -> {
        pause();
        PlayerChecks.setSleepTimerEnabled(this, false);
    };

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        speed = PlayerChecks.getSpeed(this);
        // The saved mode is pushed into PlaybackManager before any playback, because onCompletion
        // and skip read it there.
        PlaybackManager.setPlaybackMode(PlayerChecks.getModel(this));

        session = new MediaSessionCompat(this, "AudioPlayerService");
        session.setCallback(new SessionCallback());
        session.setActive(true);
        setSessionToken(session.getSessionToken());
    }

    @Override
    public void onDestroy() {
        // Cancels a pending sleep timer so it never runs against the released player.
        handler.removeCallbacks(sleepTask);
        if (player != null) {
            player.release();
            player = null;
            // -1 tells readers of PlaybackManager that no audio session is live any more.
            PlaybackManager.setAudioSessionId(-1);
        }
        session.release();
        super.onDestroy();
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client gets the same root; parentId is ignored when children are listed.
        return new BrowserRoot("root", null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        // One playable item per playlist index; the index as a string is the media id that
        // onPlayFromMediaId and getMetadata expect.
        for (int i = 0; i < PlaybackManager.getPlaylist().size(); i++) {
            items.add(new MediaBrowserCompat.MediaItem(PlaybackManager.getMetadata(String.valueOf(i)).getDescription(),
                    MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        result.sendResult(items);
    }

    /**
     * Loads item index of the playlist into the player and starts it once prepared.
     */
    private void load(int index) {
        MediaMetadataCompat metadata = PlaybackManager.getMetadata(String.valueOf(index));
        if (metadata == null) {
            return;
        }
        PlaybackManager.setCurrentIndex(index);
        loaded = metadata;
        loadedVersion = PlaybackManager.getPlaylistVersion();
        // Cleared before the new source is set, so setState and seek treat the player as
        // unprepared until onPrepared runs.
        prepared = false;
        session.setMetadata(metadata);

        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            // reset returns the reused player to its idle state; setDataSource fails on a player
            // that still holds a source.
            player.reset();
        }
        try {
            String path = metadata.getString("CUSTOM_METADATA_KEY_AUDIO_PATH");
            if (path.contains("://")) {
                player.setDataSource(this, Uri.parse(path));
            } else if (path.startsWith("/")) {
                player.setDataSource(path);
            } else {
                player.setDataSource(new File(getFilesDir(), path).getPath());
            }
            player.prepareAsync();
            setState(PlaybackStateCompat.STATE_BUFFERING);
        } catch (IOException | RuntimeException e) {
            // A bad path or a player refusing the source is handled like a playback error, so the
            // session shows STATE_ERROR and loaded is cleared.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // The metadata is rebuilt with the real duration, known only once preparation finishes,
        // and republished for the seek bar.
        loaded = new MediaMetadataCompat.Builder(loaded)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, mp.getDuration())
                .build();
        session.setMetadata(loaded);
        // Published so other code can attach to this player's audio session.
        PlaybackManager.setAudioSessionId(mp.getAudioSessionId());
        start();
    }

    /**
     * At the end of an item the playlists whose screens offer the settings dialog (1, 2, 4, 9) go on
     * by the playback mode; the others stay at the end, paused.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        int type = PlaybackManager.getPlaylistType();
        // For these types, mode 1 repeats the same item from the start; any other mode calls
        // skip(1), which wraps to the first item or, in mode 3, picks a random one.
        if (type == 1 || type == 2 || type == 4 || type == 9) {
            if (PlaybackManager.getPlaybackMode() == 1) {
                player.seekTo(0);
                start();
            } else {
                skip(1);
            }
        } else {
            setState(PlaybackStateCompat.STATE_PAUSED);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        prepared = false;
        loaded = null;
        setState(PlaybackStateCompat.STATE_ERROR);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void start() {
        player.start();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Speed is reapplied on every start, so a speed changed while paused takes effect when
            // play resumes.
            player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        }
        setState(PlaybackStateCompat.STATE_PLAYING);
    }

    private void pause() {
        // Pausing only while actually playing keeps a paused or preparing item from being
        // published as paused twice or from touching an unprepared player.
        if (prepared && player.isPlaying()) {
            player.pause();
            setState(PlaybackStateCompat.STATE_PAUSED);
        }
    }

    /**
     * Next (1) or previous (-1) item, wrapping around the list; in shuffle mode a random other item.
     */
    private void skip(int direction) {
        int size = PlaybackManager.getPlaylist().size();
        if (size == 0) {
            return;
        }
        int current = PlaybackManager.getCurrentIndex();
        int index;
        // Shuffle draws among the size-1 other indexes and steps over the current one: size 5,
        // current 2, a draw of 2 becomes 3 and a draw of 3 becomes 4, so 2 never repeats.
        if (PlaybackManager.getPlaybackMode() == 3 && size > 1) {
            index = random.nextInt(size - 1);
            if (index >= current) {
                index++;
            }
        } else {
            // Adding size after % keeps the result non-negative because Java's % keeps the sign:
            // current 0, direction -1, size 5 gives (-1 % 5 + 5) % 5 = 4, the last item.
            index = ((current + direction) % size + size) % size;
        }
        load(index);
    }

    private void setState(int newState) {
        state = newState;
        // Only a prepared player is asked for its position; before that 0 is published.
        long position = prepared ? player.getCurrentPosition() : 0;
        session.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(ACTIONS)
                .setState(newState, position, speed)
                .build());
    }

    private class SessionCallback extends MediaSessionCompat.Callback {

        /**
         * The loaded item (same index of the same playlist; a list put back with setPlaylist(context, items)
         * stays the same playlist) resumes; any other is loaded.
         */
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // An unknown media id is ignored, which also keeps parseInt below from seeing an id
            // that is not an index.
            if (PlaybackManager.getMetadata(mediaId) == null) {
                return;
            }
            if (loaded != null && mediaId.equals(loaded.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
                    && loadedVersion == PlaybackManager.getPlaylistVersion()) {
                // A loaded item that is still preparing is left alone; onPrepared will start it.
                if (prepared && !player.isPlaying()) {
                    start();
                }
            } else {
                load(Integer.parseInt(mediaId));
            }
        }

        @Override
        public void onPlay() {
            if (prepared) {
                if (!player.isPlaying()) {
                    start();
                }
            } else if (loaded == null) {
                load(PlaybackManager.getCurrentIndex());
            }
        }

        @Override
        public void onPause() {
            pause();
        }

        @Override
        public void onStop() {
            if (player != null) {
                // The player object is kept for reuse by the next load; only its source is
                // dropped.
                player.reset();
            }
            prepared = false;
            loaded = null;
            setState(PlaybackStateCompat.STATE_STOPPED);
        }

        @Override
        public void onSeekTo(long pos) {
            if (prepared) {
                player.seekTo((int) pos);
                // Republishes the unchanged state so controllers get the new position right away.
                setState(state);
            }
        }

        @Override
        public void onSkipToNext() {
            skip(1);
        }

        @Override
        public void onSkipToPrevious() {
            skip(-1);
        }

        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            switch (command) {
                case "COMMAND_CLEAR_SESSION_METADATA":
                    if (player != null) {
                        player.reset();
                    }
                    prepared = false;
                    loaded = null;
                    // Unlike onStop, this also clears the session metadata but leaves the
                    // published playback state as it was.
                    session.setMetadata(null);
                    break;
                case "COMMAND_SET_SPEED":
                    float newSpeed = extras != null && extras.containsKey("speed")
                            ? extras.getFloat("speed") : PlayerChecks.getSpeed(AudioPlayerService.this);
                    // an unchanged speed publishes nothing, so a screen that sends its speed on every
                    // playing state doesn't loop
                    if (newSpeed != speed) {
                        speed = newSpeed;
                        if (prepared && player.isPlaying()) {
                            start();
                        } else {
                            // When not playing, the new speed is only published with the current
                            // state and is applied on the next start.
                            setState(state);
                        }
                    }
                    break;
                case "COMMAND_SET_SLEEP_TIMER":
                    handler.removeCallbacks(sleepTask);
                    // Any earlier timer is removed first so only one is pending; the setting is in
                    // minutes and 60000L makes the product a long, so 30 minutes gives 1,800,000
                    // ms.
                    handler.postDelayed(sleepTask, PlayerChecks.getSleepTimer(AudioPlayerService.this) * 60000L);
                    break;
                case "COMMAND_REMOVE_SLEEP_TIMER":
                    handler.removeCallbacks(sleepTask);
                    break;
            }
        }
    }
}
