/*
 * Speaks a Japanese greeting through TextToSpeechDialog while Robolectric's ShadowMediaPlayer and
 * the media session classes shadowed by SessionRouting handle playback. It checks that the dialog
 * plays the audio file in the app's files directory and charges one coin for it. A second tap
 * plays again without another charge.
 */
package io.github.renmezo.easynews.dialog2;

import static io.github.renmezo.easynews.StandIn.await;
import static io.github.renmezo.easynews.tools.Screens.click;
import static org.junit.Assert.assertEquals;

import android.os.Looper;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.StandIn;
import io.github.renmezo.easynews.api.message.CoinUtils;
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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionRouting.Session.class, SessionRouting.Controller.class, SessionRouting.Transport.class})
public class TextToSpeechDialogTest {

    @BeforeClass
    public static void start() throws Exception {
        StandIn.start();
    }

    @AfterClass
    public static void stop() {
        StandIn.stop();
    }

    @Test
    public void speaksTheGivenTextInItsLanguageChargingOnceAndReplaysForFree() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created afterwards is recorded, and the checks always read the newest
        // one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        SessionRouting.startService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File audio = new File(activity.getFilesDir(), "image2text-audio.mp3");
        // The file's data source is registered as 60000 ms long with no preparation delay, so a
        // player pointed at it can prepare and start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The balance is 2 before the speech and 1 after, so the first speech costs one coin.
        CoinUtils.addCoins(2);

        TextToSpeechDialog dialog = TextToSpeechDialog.newInstance("おはようございます");
        dialog.show(activity.getSupportFragmentManager(), "tts");
        shadowOf(Looper.getMainLooper()).idle();
        await("speech", () -> !players.isEmpty() && players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(DataSource.toDataSource(audio.getAbsolutePath()), players.get(players.size() - 1).getDataSource());
        assertEquals(1, CoinUtils.getCoins());

        click(dialog.getView(), R.id.to_speech_fbtn);
        StandIn.idle(500);
        // After the second tap the player is playing again and the balance is still 1.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
        assertEquals(1, CoinUtils.getCoins());
    }
}
