/*
 * Runs AudioPlayerService under Robolectric with the SessionRouting shadows and drives it through
 * a MediaControllerCompat obtained from AudioPlayerController. setUp registers three media files
 * of LENGTH ms, starts the service and connects. Each test sets a playlist through
 * PlaybackManager, sends transport controls or custom commands, then advances the main looper so
 * playback can progress. The most recently created ShadowMediaPlayer is treated as the current
 * player.
 */
package io.github.renmezo.easynews.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import io.github.renmezo.easynews.StandIn;
import io.github.renmezo.easynews.core.player.AudioItem;
import io.github.renmezo.easynews.core.player.AudioPlayerController;
import io.github.renmezo.easynews.core.player.PlaybackManager;
import io.github.renmezo.easynews.preferences.PlayerChecks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionRouting.Session.class, SessionRouting.Controller.class, SessionRouting.Transport.class})
public class AudioPlayerServiceTest {
    // Each registered file lasts 600000 ms, so running the looper for LENGTH carries an item to
    // its end.
    private static final int LENGTH = 600000;
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private MediaControllerCompat controller;

    @Before
    public void setUp() throws Exception {
        // Records every player the service creates; player() reads the last one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        for (String name : new String[]{"a", "b", "c"}) {
            // ShadowMediaPlayer.MediaInfo takes the duration and a 10 ms preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/audio/" + name + ".mp3"),
                    new ShadowMediaPlayer.MediaInfo(LENGTH, 10));
        }
        SessionRouting.startService();
        AudioPlayerController client = new AudioPlayerController(app, AudioPlayerService.class,
                new MediaControllerCompat.Callback() {
                });
        client.connect();
        // Lets the connection finish before the media controller is read.
        StandIn.idle(200);
        controller = client.getMediaController();
    }

    // Items get the ids and titles given and the path "/audio/<name>.mp3"; the session addresses
    // them by position, "0" for the first.
    private void setPlaylist(int type, int mode, String... names) {
        List<AudioItem> items = new ArrayList<>();
        for (String name : names) {
            items.add(new AudioItem(name, "LOCAL_AUDIO", name, "", "/audio/" + name + ".mp3"));
        }
        PlaybackManager.setPlaylist(app, items, type);
        PlaybackManager.setPlaybackMode(mode);
    }

    // Only delays over 1000 ms advance the looper clock; shorter runs just let pending work finish
    // through StandIn.idle.
    private void run(long ms) throws Exception {
        if (ms > 1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        }
        StandIn.idle(200);
    }

    private String loaded() {
        return controller.getMetadata().getDescription().getMediaId();
    }

    private ShadowMediaPlayer player() {
        return players.get(players.size() - 1);
    }

    private int state() {
        return controller.getPlaybackState().getState();
    }

    @Test
    public void nextAndPreviousWrapAroundTheEnds() throws Exception {
        // In mode 2, next from the last item wraps to the first, and previous from the first wraps
        // back to the last.
        setPlaylist(1, 2, "a", "b", "c");
        controller.getTransportControls().playFromMediaId("2", null);
        run(0);
        assertEquals("2", loaded());
        assertEquals(DataSource.toDataSource("/audio/c.mp3"), player().getDataSource());

        controller.getTransportControls().skipToNext();
        run(0);
        assertEquals("0", loaded());
        assertEquals(DataSource.toDataSource("/audio/a.mp3"), player().getDataSource());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());

        controller.getTransportControls().skipToPrevious();
        run(0);
        assertEquals("2", loaded());
        // The duration in the metadata comes from the registered LENGTH.
        assertEquals(LENGTH, controller.getMetadata().getLong("android.media.metadata.DURATION"));
    }

    @Test
    public void theEndOfAnItemFollowsTheModeAndOneShotTypesPause() throws Exception {
        // Mode 1 replays the same item when it ends: still "0" and still playing.
        setPlaylist(1, 1, "a", "b");
        controller.getTransportControls().playFromMediaId("0", null);
        run(0);
        run(LENGTH);
        assertEquals("0", loaded());
        assertTrue(player().isReallyPlaying());

        PlaybackManager.setPlaybackMode(2);
        run(LENGTH);
        assertEquals("1", loaded());
        assertEquals(DataSource.toDataSource("/audio/b.mp3"), player().getDataSource());

        // In mode 3, the end of the second item of two loads "0".
        PlaybackManager.setPlaybackMode(3);
        run(LENGTH);
        assertEquals("0", loaded());

        // Playlist type 6 pauses at the end instead of advancing, even in mode 2; the metadata is
        // cleared first so that "0" loads this playlist's item.
        setPlaylist(6, 2, "c");
        controller.sendCommand("COMMAND_CLEAR_SESSION_METADATA", null, null);
        controller.getTransportControls().playFromMediaId("0", null);
        run(0);
        run(LENGTH);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        assertEquals(DataSource.toDataSource("/audio/c.mp3"), player().getDataSource());
        assertFalse(player().isReallyPlaying());
    }

    @Test
    public void theLoadedItemResumesWhereItWasUntilTheMetadataIsClearedOrANewPlaylistIsSet() throws Exception {
        setPlaylist(1, 2, "a");
        controller.getTransportControls().playFromMediaId("0", null);
        run(0);
        // After seeking to 30000 and pausing, the reported position lies in [30000, 31000).
        controller.getTransportControls().seekTo(30000);
        run(0);
        controller.getTransportControls().pause();
        run(0);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        long paused = controller.getPlaybackState().getPosition();
        assertTrue(paused >= 30000 && paused < 31000);

        controller.getTransportControls().playFromMediaId("0", null);
        run(0);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        assertTrue(player().getCurrentPositionRaw() >= paused);

        // the list put back with other items is the same playlist: "0" goes on with the loaded audio
        List<AudioItem> restored = new ArrayList<>();
        restored.add(new AudioItem("b", "CLASS_AUDIO", "b", "", "/audio/b.mp3"));
        // The overload without a type replaces the items, yet "0" keeps the loaded a.mp3 at its
        // position.
        PlaybackManager.setPlaylist(app, restored);
        controller.getTransportControls().playFromMediaId("0", null);
        run(0);
        assertEquals(DataSource.toDataSource("/audio/a.mp3"), player().getDataSource());
        assertTrue(player().getCurrentPositionRaw() >= paused);

        // Clearing the metadata makes "0" load from the current list, which now holds b.
        controller.sendCommand("COMMAND_CLEAR_SESSION_METADATA", null, null);
        controller.getTransportControls().playFromMediaId("0", null);
        run(0);
        assertEquals(DataSource.toDataSource("/audio/b.mp3"), player().getDataSource());

        // a new playlist with the same id loads its own item
        setPlaylist(5, 2, "c");
        // Type 5 with the same id loads c.mp3 from the start, so the position is below the earlier
        // 30000.
        controller.getTransportControls().playFromMediaId("0", null);
        run(0);
        assertEquals(DataSource.toDataSource("/audio/c.mp3"), player().getDataSource());
        assertTrue(player().getCurrentPositionRaw() < 30000);
    }

    @Test
    public void speedAndSleepTimerComeFromTheSettings() throws Exception {
        setPlaylist(1, 2, "a");
        controller.getTransportControls().playFromMediaId("0", null);
        run(0);
        Bundle extras = new Bundle();
        // The speed comes from the extras when given; with null extras the command reads the
        // stored 0.8 instead.
        extras.putFloat("speed", 1.5f);
        controller.sendCommand("COMMAND_SET_SPEED", extras, null);
        run(0);
        assertEquals(1.5f, controller.getPlaybackState().getPlaybackSpeed(), 0f);
        PlayerChecks.setSpeed(app, 0.8f);
        controller.sendCommand("COMMAND_SET_SPEED", null, null);
        run(0);
        assertEquals(0.8f, controller.getPlaybackState().getPlaybackSpeed(), 0f);

        // With setting 2, playback still runs after 100 s and is paused by 125 s, and the enabled
        // setting is turned off.
        PlayerChecks.setSleepTimer(app, 2);
        PlayerChecks.setSleepTimerEnabled(app, true);
        controller.sendCommand("COMMAND_SET_SLEEP_TIMER", null, null);
        run(100000);
        assertTrue(player().isReallyPlaying());
        run(25000);
        assertFalse(player().isReallyPlaying());
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        assertFalse(PlayerChecks.isSleepTimerEnabled(app));

        // Setting the timer and removing it straight away leaves playback running past 125 s.
        controller.getTransportControls().play();
        controller.sendCommand("COMMAND_SET_SLEEP_TIMER", null, null);
        controller.sendCommand("COMMAND_REMOVE_SLEEP_TIMER", null, null);
        run(125000);
        assertTrue(player().isReallyPlaying());
    }
}
