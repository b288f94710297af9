/*
 * Checks the text-to-speech screen end to end. Voices are loaded, Japanese is picked, the second
 * of its two voices is chosen, and the typed text is turned into an audio file. The player must
 * start on that file with playlist type 6. The first request costs one of two coins; pressing
 * again with the same text plays once more without a second charge. SessionRouting.startService()
 * runs before the fragment is hosted, so playback reaches a fresh AudioPlayerService.
 */
package io.github.renmezo.easynews.texttospeech;

import static io.github.renmezo.easynews.StandIn.await;
import static io.github.renmezo.easynews.tools.Screens.click;
import static io.github.renmezo.easynews.tools.Screens.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.StandIn;
import io.github.renmezo.easynews.api.message.CoinUtils;
import io.github.renmezo.easynews.core.player.PlaybackManager;
import io.github.renmezo.easynews.preferences.LanguagePrefs;
import io.github.renmezo.easynews.services.SessionRouting;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionRouting.Session.class, SessionRouting.Controller.class, SessionRouting.Transport.class})
public class TextToSpeechFragmentTest {

    @BeforeClass
    public static void start() throws Exception {
        StandIn.start();
    }

    @AfterClass
    public static void stop() {
        StandIn.stop();
    }

    @Test
    public void speaksTheTextWithTheChosenVoiceThroughThePlayerChargingOneCoin() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records each player's shadow as it is created, so the newest one can be checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        SessionRouting.startService();
        TextToSpeechFragment fragment = new TextToSpeechFragment();
        MainActivity activity = StandIn.host(fragment);
        File audio = new File(activity.getFilesDir(), "text2speech_audio.mp3");
        // The player needs media info for the output path before it accepts it: 60000 ms, no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Two coins, so exactly one must remain after a single charge.
        CoinUtils.addCoins(2);
        View root = fragment.getView();
        // Waits until the voice list has been stored in preferences before the language is picked.
        await("voices", () -> !LanguagePrefs.getSupportTextToSpeechVoicesJson(activity).isEmpty());

        click(root, R.id.select_language);
        pick(activity, "Japanese");
        ChipGroup voices = root.findViewById(R.id.available_speeches);
        // Japanese must offer two voice chips; the second, labelled B, is the one checked.
        assertEquals(2, voices.getChildCount());
        assertEquals("B", ((Chip) voices.getChildAt(1)).getText().toString());
        voices.check(voices.getChildAt(1).getId());

        ((EditText) root.findViewById(R.id.text)).setText("こんにちは");
        click(root, R.id.text2speech_btn);
        // Playback starts asynchronously, so the wait is on the newest player reaching STARTED.
        await("playing", () -> !players.isEmpty() && players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(6, PlaybackManager.getPlaylistType());
        assertEquals(DataSource.toDataSource(audio.getAbsolutePath()), players.get(players.size() - 1).getDataSource());
        // The written file is read back as text to confirm the typed words were sent.
        assertTrue(new String(Files.readAllBytes(audio.toPath()), "UTF-8").contains("こんにちは"));
        assertEquals(1, CoinUtils.getCoins());

        // Same text and voice again: the newest player must start while the balance stays at 1.
        click(root, R.id.text2speech_btn);
        await("played again", () -> players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(1, CoinUtils.getCoins());
    }
}
