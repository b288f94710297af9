/*
 * One test checks the podcast player sheet's captions against playback position. It builds a
 * one-item RADIO playlist whose URL points at the server started for the class, opens
 * PodcastPlayerSheet, connects a separate AudioPlayerController and plays item "0". A captions tap
 * first shows the upgrade dialog and keeps the transcript hidden; once NetworkUtils' second flag
 * is set, the transcript shows. The test then seeks paused playback and checks that the caption
 * matches the cue whose start the position has reached.
 */
package io.github.renmezo.easynews.podcast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.net.Uri;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.View;
import android.widget.TextView;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.StandIn;
import io.github.renmezo.easynews.core.player.AudioItem;
import io.github.renmezo.easynews.core.player.AudioPlayerController;
import io.github.renmezo.easynews.core.player.PlaybackManager;
import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.server.EasyNewsServer;
import io.github.renmezo.easynews.services.AudioPlayerService;
import io.github.renmezo.easynews.services.SessionRouting;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Collections;

/** The podcast player sheet's captions: prime only, fetched from the stand-in, the one whose start the position has passed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionRouting.Session.class, SessionRouting.Controller.class, SessionRouting.Transport.class})
public class PodcastCaptionsTest {
    // Set once by startServer; its base URL builds the episode URL that the shadow player is told
    // about.
    private static EasyNewsServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        StandIn.stop();
    }

    private final java.util.List<ShadowMediaPlayer> players = new java.util.ArrayList<>();

    // The shadow position is set before seekTo, so when the service reports the position after the
    // seek it reads exactly ms.
    private void seek(MediaControllerCompat.TransportControls controls, int ms) {
        players.get(players.size() - 1).setCurrentPosition(ms);
        controls.seekTo(ms);
    }

    @Test
    public void captionsArePrimeOnlyAndFollowThePosition() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String url = server.baseUrl() + "/media/p01-1.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity.getApplicationContext(), Uri.parse(url)),
                new ShadowMediaPlayer.MediaInfo(60000, 10));
        // the shadow player's position is set by the test; a seek only makes the service report it
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setSeekDelay(-1);
            players.add(shadow);
        });
        SessionRouting.startService();
        // A single item, so media id "0" played below is this episode.
        PlaybackManager.setPlaylist(activity, Collections.singletonList(
                new AudioItem("p01_p01-1.mp3", "RADIO", "第1回 あいさつ", "", url)), 2);

        PodcastPlayerSheet sheet = PodcastPlayerSheet.newInstance("ja");
        sheet.show(activity.getSupportFragmentManager(), "PodcastPlayerControllerBottomSheetFragment");
        StandIn.idle(300);
        // A controller of the test's own, connected to the service, whose transport controls drive
        // play, pause and seek.
        AudioPlayerController client = new AudioPlayerController(activity, AudioPlayerService.class,
                new MediaControllerCompat.Callback() {
                });
        client.connect();
        StandIn.idle(300);
        MediaControllerCompat.TransportControls controls = client.getMediaController().getTransportControls();
        controls.playFromMediaId("0", null);
        StandIn.idle(500);

        View captions = sheet.getView().findViewById(R.id.podcast_to_text);
        captions.performClick();
        StandIn.idle(100);
        // Without the flag, the tap opens the upgrade dialog and the transcript container stays
        // GONE.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("upgrade_plan_dialog"));
        assertEquals(View.GONE, sheet.getView().findViewById(R.id.transcript_container).getVisibility());

        NetworkUtils.setSecondFlag(activity, true);
        captions.performClick();
        StandIn.await(() -> sheet.getView().findViewById(R.id.transcript_container).getVisibility() == View.VISIBLE);

        TextView caption = sheet.getView().findViewById(R.id.transcript);
        TextView time = sheet.getView().findViewById(R.id.voice_current_time);
        // Paused, so the position changes only through seek() and the caption depends on those
        // seeks alone.
        controls.pause();
        StandIn.idle(200);
        // "第1回" is spoken from 0 s, "あいさつ" from 3 s
        seek(controls, 2500);
        // 2500 ms shows as "00:02", so seconds are floored; the caption is still the first cue
        // because the second begins at 3000.
        StandIn.await(() -> "00:02".contentEquals(time.getText()));
        assertEquals("第1回", caption.getText().toString());
        // Exactly 3000 already shows the second cue, so a cue counts from its own start inclusive.
        seek(controls, 3000);
        StandIn.await(() -> "あいさつ".contentEquals(caption.getText()));
        // Seeking back to 1000 restores the first cue, so the caption follows the position both
        // ways.
        seek(controls, 1000);
        StandIn.await(() -> "第1回".contentEquals(caption.getText()));
        NetworkUtils.setSecondFlag(activity, false);
    }
}
