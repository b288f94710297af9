/*
 * One test opens LocalAudioFragment for a downloaded feed item and checks the whole playback path.
 * The item's audio path is relative; the session must load the file under the app's files dir as
 * FEED_AUDIO with playlist type 4 and start playing it. The test then raises the speed one step in
 * the settings dialog and checks that the stored value reaches the session. Last, it switches on
 * the sleep timer and expects playback paused.
 */
package io.github.renmezo.easynews.player.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.StandIn;
import io.github.renmezo.easynews.core.player.PlaybackManager;
import io.github.renmezo.easynews.f.feed.FeedItem;
import io.github.renmezo.easynews.preferences.PlayerChecks;
import io.github.renmezo.easynews.services.SessionRouting;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionRouting.Session.class, SessionRouting.Controller.class, SessionRouting.Transport.class})
public class LocalAudioFragmentTest {

    @Test
    public void playsTheDownloadedFeedAudioAndTakesSpeedAndSleepTimerFromTheSettings() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Installed before the service starts, so players.get(0) is the first player the service
        // creates.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        SessionRouting.startService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The absolute path the session must report; the feed item holds only the part after the
        // files dir, set below.
        String audio = activity.getFilesDir() + "/feeds/ch1/f1/a.mp3";
        // 600000 ms is 600 s, which the sheet shows as "10:00".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(600000, 10));
        FeedItem feed = new FeedItem("f1", "https://example.org/f1", "ch1", "Channel", "", "Morning news", "", "", "",
                "", "", "", new String[0], "", "2024-01-01", 0);
        feed.setAudioPath("feeds/ch1/f1/a.mp3");

        StandIn.show(activity, LocalAudioFragment.newInstance(feed));
        // Lets the fragment load the item and the service prepare and start the player before
        // anything is read.
        StandIn.idle(300);

        MediaControllerCompat session = activity.getPlaybackController().getMediaController();
        assertEquals(4, PlaybackManager.getPlaylistType());
        assertEquals("FEED_AUDIO", session.getMetadata().getString("CUSTOM_METADATA_KEY_SOURCE"));
        assertEquals(audio, session.getMetadata().getString("CUSTOM_METADATA_KEY_AUDIO_PATH"));
        assertEquals(600000, session.getMetadata().getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        assertTrue(players.get(0).isReallyPlaying());
        assertEquals("Morning news", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals("10:00", ((TextView) activity.findViewById(R.id.voice_duration)).getText().toString());

        activity.findViewById(R.id.player_setting_button).performClick();
        StandIn.idle(100);
        DialogFragment settings = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("dialogfragment_player_setting");
        SeekBar speed = settings.getView().findViewById(R.id.speed_seek_bar);
        // DPAD_RIGHT moves the speed seek bar up one step.
        speed.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        StandIn.idle(100);
        // Speed is 0.5 plus 0.015 per seek bar step, for example progress 34 gives 0.5 + 0.51 =
        // 1.01. The expression is computed here in the same float form, so the delta can be 0.
        assertEquals(0.5f + speed.getProgress() * 0.015f, PlayerChecks.getSpeed(activity), 0f);
        assertEquals(PlayerChecks.getSpeed(activity), session.getPlaybackState().getPlaybackSpeed(), 0f);

        ((SwitchCompat) settings.getView().findViewById(R.id.sleep_timer_switch)).performClick();
        // The test expects the timer switched on here to have paused the session and stopped the
        // shadow player by the time StandIn.idle(60000) returns.
        StandIn.idle(60000);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, session.getPlaybackState().getState());
        assertFalse(players.get(0).isReallyPlaying());
    }
}
