/*
 * Checks the speech-to-text screen hosted in MainActivity through StandIn.host, from the mic
 * button to the result sheet and its read-aloud button, plus the fallback for saved language
 * codes. The first test picks Japanese as the source language and presses and releases the mic
 * with synthetic touch events. Between those two events it writes the audio file the screen reads.
 * It then follows the result sheet through recognition, translation and playback, checking that
 * one of the two added coins is spent. The SessionRouting classes are installed as Robolectric
 * shadows for the whole class.
 */
package io.github.renmezo.easynews.e.b.speechtotext;

import static io.github.renmezo.easynews.StandIn.await;
import static io.github.renmezo.easynews.tools.Screens.click;
import static io.github.renmezo.easynews.tools.Screens.pick;
import static io.github.renmezo.easynews.tools.Screens.shown;
import static io.github.renmezo.easynews.tools.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.StandIn;
import io.github.renmezo.easynews.api.message.CoinUtils;
import io.github.renmezo.easynews.preferences.LanguagePrefs;
import io.github.renmezo.easynews.services.SessionRouting;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionRouting.Session.class, SessionRouting.Controller.class, SessionRouting.Transport.class})
public class SpeechToTextFragmentTest {

    @BeforeClass
    public static void start() throws Exception {
        StandIn.start();
    }

    @AfterClass
    public static void stop() {
        StandIn.stop();
    }

    private static void touch(View view, int action) {
        // The event carries only the action, at (0,0) with zero times, and is sent straight to the
        // given view.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    private static int icon(View mic) {
        // Reads, through the Robolectric shadow, the resource id the button's current drawable was
        // created from, so the icon can be compared with R.drawable ids.
        return shadowOf(((com.google.android.material.floatingactionbutton.FloatingActionButton) mic).getDrawable())
                .getCreatedFromResId();
    }

    @Test
    public void recordsSpeechGetsItsTextTranslatedAndReadsTheTranslationAloud() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created during the test is recorded, so the last one can be checked
        // after the read button is clicked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        SessionRouting.startService();
        SpeechToTextFragment fragment = new SpeechToTextFragment();
        MainActivity activity = StandIn.host(fragment);
        // RECORD_AUDIO is granted before the mic is touched.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        CoinUtils.addCoins(2);
        View root = fragment.getView();
        await("languages", () -> text(root, R.id.speech_from).equals("English"));
        click(root, R.id.speech_from);
        pick(activity, "Japanese");

        touch(fragment.micButton, MotionEvent.ACTION_DOWN);
        assertEquals(R.drawable.ic_mic_holo_dark, icon(fragment.micButton));
        // Written between ACTION_DOWN and ACTION_UP as speech2text.mp3 in the external cache. Its
        // size of 2048 bytes reappears in the expected recognized text below.
        Files.write(new File(activity.getExternalCacheDir(), "speech2text.mp3").toPath(), new byte[2048]);
        touch(fragment.micButton, MotionEvent.ACTION_UP);
        // After release the icon switches to the mic-off drawable.
        assertEquals(R.drawable.ic_mic_off_holo_dark, icon(fragment.micButton));

        await("result sheet", () -> activity.getSupportFragmentManager().findFragmentByTag(SpeechResultDialog.TAG) != null);
        Fragment sheet = activity.getSupportFragmentManager().findFragmentByTag(SpeechResultDialog.TAG);
        View result = sheet.getView();
        // By the time the result sheet is attached, the processing view is hidden again.
        assertFalse(shown(root, R.id.processing));
        assertEquals("音声を 2048 バイト受け取りました。", text(result, R.id.speech_result));
        await("translation", () -> !text(result, R.id.translate_result).isEmpty());
        assertEquals("[ja→en] 音声を 2048 バイト受け取りました。", text(result, R.id.translate_result));
        // Two coins were added and one remains, so this flow costs exactly one coin.
        assertEquals(1, CoinUtils.getCoins());

        File audio = new File(activity.getFilesDir(), "speech-to-text-translation-audio.mp3");
        // Registers a 60000 ms duration with no preparation delay for the translation audio path.
        // This lets the shadow player prepare that file and reach STARTED.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        click(result, R.id.read_btn);
        // The last created player is the one checked, since others may have been created earlier
        // in the test.
        await("read aloud", () -> !players.isEmpty() && players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(DataSource.toDataSource(audio.getAbsolutePath()), players.get(players.size() - 1).getDataSource());
    }

    @Test
    public void savedLanguagesNoLongerListedFallBackToTheFirst() throws Exception {
        // Neither saved code is in the shown language list, so each selector falls back to its
        // first entry, English.
        LanguagePrefs.setSpeechToTextFromLangCode(RuntimeEnvironment.getApplication(), "pt-BR");
        LanguagePrefs.setSpeechToTextToLangCode(RuntimeEnvironment.getApplication(), "pt");
        SpeechToTextFragment fragment = new SpeechToTextFragment();
        StandIn.host(fragment);
        await("languages", () -> text(fragment.getView(), R.id.speech_from).equals("English"));
        assertEquals("English", text(fragment.getView(), R.id.translate_to));
    }
}
