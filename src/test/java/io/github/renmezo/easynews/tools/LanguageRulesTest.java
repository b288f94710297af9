/*
 * Checks three rules of the language tools, each in its own test. Lists cached in preferences are
 * used while their stamp is six days old and refetched from the server once it is eight days old,
 * each list by its own stamp. With no coins given, a request for new speech opens the coin dialog
 * and writes no file, but after NetworkUtils.setSecondFlag the same request plays and charges
 * nothing. A digits-only text for speech and a voice code the server lacks must each end their
 * dialog's progress state. StandIn.start() and stop() bracket the class.
 */
package io.github.renmezo.easynews.tools;

import static io.github.renmezo.easynews.StandIn.await;
import static io.github.renmezo.easynews.tools.Screens.click;
import static io.github.renmezo.easynews.tools.Screens.pick;
import static io.github.renmezo.easynews.tools.Screens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.chip.ChipGroup;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.StandIn;
import io.github.renmezo.easynews.api.message.CoinUtils;
import io.github.renmezo.easynews.dialog2.TextToSpeechDialog;
import io.github.renmezo.easynews.e.b.speechtotext.SpeechResultDialog;
import io.github.renmezo.easynews.preferences.LanguagePrefs;
import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.services.SessionRouting;
import io.github.renmezo.easynews.texttospeech.TextToSpeechFragment;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;
import io.github.renmezo.easynews.utils.google_language.GoogleLanguageUtils;
import io.github.renmezo.easynews.utils.google_language.LanguageEngine;
import io.github.renmezo.easynews.utils.google_language.Text2SpeechUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The language tools' rules: cached lists and their refresh, the coin gate of speech, error replies that end a spinner. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionRouting.Session.class, SessionRouting.Controller.class, SessionRouting.Transport.class})
public class LanguageRulesTest {
    // One day in milliseconds, 86,400,000; the long literal keeps the multiples and the
    // subtraction from now in long arithmetic.
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @BeforeClass
    public static void start() throws Exception {
        StandIn.start();
    }

    @AfterClass
    public static void stop() {
        StandIn.stop();
    }

    @Test
    public void languageListsAreKeptForAWeekThenFetchedAgain() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        // A one-entry list stamped six days back, still inside the week, so it is expected to be
        // used as is.
        LanguagePrefs.setSupportTranslationLanguagesJson(app, "[{\"code\":\"xx\",\"name\":\"Old\"}]");
        LanguagePrefs.setLastUpdateTranslationLanguageListTime(app, now - 6 * DAY);
        LanguagePrefs.setSupportTextToSpeechVoicesJson(app, "[{\"name\":\"old-A\",\"language\":\"xx\",\"language_name\":\"Old\"}]");
        LanguagePrefs.setLastUpdateTextToSpeechVoicesListTime(app, now - 6 * DAY);
        // A one-element array lets the lambdas set the flag, since captured locals must be
        // effectively final.
        boolean[] ready = {false};

        // With both lists fresh, the callback must run before initialize returns, hence no await
        // here.
        LanguageEngine.initialize(app, () -> ready[0] = true);
        assertTrue(ready[0]);
        // The first returned list holds only the cached name Old, showing nothing was fetched.
        assertEquals(Collections.singletonList("Old"), GoogleLanguageUtils.fetchLanguageLists(app)[0]);

        ready[0] = false;
        // Only the translation list is aged to eight days, so this run refetches it and finishes
        // asynchronously.
        LanguagePrefs.setLastUpdateTranslationLanguageListTime(app, now - 8 * DAY);
        LanguageEngine.initialize(app, () -> ready[0] = true);
        await("languages", () -> ready[0]);
        // The fetched list has 8 languages with English first, while the voice map still holds
        // only the cached xx because its stamp is still six days back.
        assertEquals(8, GoogleLanguageUtils.fetchLanguageLists(app)[0].size());
        assertEquals("English", GoogleLanguageUtils.fetchLanguageLists(app)[0].get(0));
        assertEquals(Collections.singleton("xx"), Text2SpeechUtils.getVoiceMap(app, "KEY_LANGUAGE_CODE").keySet());

        ready[0] = false;
        // Now the voice list is aged too; loadVoices refetches it, and ja must appear among the
        // language codes.
        LanguagePrefs.setLastUpdateTextToSpeechVoicesListTime(app, now - 8 * DAY);
        LanguageEngine.loadVoices(app, () -> ready[0] = true);
        await("voices", () -> ready[0]);
        assertTrue(Text2SpeechUtils.getVoiceMap(app, "KEY_LANGUAGE_CODE").containsKey("ja"));
    }

    @Test
    public void speakingNewTextNeedsACoinUnlessPrime() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Runs before the fragment is hosted, so playback binds to a fresh service.
        SessionRouting.startService();
        TextToSpeechFragment fragment = new TextToSpeechFragment();
        MainActivity activity = StandIn.host(fragment);
        File audio = new File(activity.getFilesDir(), "text2speech_audio.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        View root = fragment.getView();
        // Voices must be stored before the English voice chip can be checked.
        await("voices", () -> !LanguagePrefs.getSupportTextToSpeechVoicesJson(activity).isEmpty());
        click(root, R.id.select_language);
        pick(activity, "English");
        ChipGroup voices = root.findViewById(R.id.available_speeches);
        voices.check(voices.getChildAt(0).getId());
        ((EditText) root.findViewById(R.id.text)).setText("Good morning");

        // No coins are added here, so the tap must open the dialog tagged coin_dialog and write no
        // audio file.
        click(root, R.id.text2speech_btn);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("coin_dialog"));
        assertFalse(audio.exists());

        // With the second flag set the same tap goes through, and the balance must still be 0, so
        // nothing is charged.
        NetworkUtils.setSecondFlag(activity, true);
        click(root, R.id.text2speech_btn);
        await("speech", () -> !players.isEmpty() && players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(0, CoinUtils.getCoins());
    }

    @Test
    public void errorRepliesEndTheSpinners() throws Exception {
        SessionRouting.startService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Five coins, so neither request is held back by the coin check.
        CoinUtils.addCoins(5);

        // no letters: the language can't be detected
        TextToSpeechDialog tts = TextToSpeechDialog.newInstance("12345");
        tts.show(activity.getSupportFragmentManager(), "tts");
        shadowOf(Looper.getMainLooper()).idle();
        // The toast text and the hidden progress bar together show that the detection error ended
        // the wait.
        await("detection refused", () -> activity.getString(R.string.cannot_detect_language_code).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(shown(tts.getView(), R.id.prepare_progressbar));
        tts.dismiss();

        // a voice the server doesn't have
        SpeechResultDialog result = SpeechResultDialog.newInstance("Japanese", "English", "テスト", "xx-XX-None", "en");
        result.show(activity.getSupportFragmentManager(), SpeechResultDialog.TAG);
        shadowOf(Looper.getMainLooper()).idle();
        View sheet = result.getView();
        // The translation must arrive first, so the read button acts on a filled result.
        await("translation", () -> !Screens.text(sheet, R.id.translate_result).isEmpty());
        click(sheet, R.id.read_btn);
        // The read button returning with the processing view hidden means the error reply for the
        // voice ended the request.
        await("speech refused", () -> shown(sheet, R.id.read_btn));
        assertFalse(shown(sheet, R.id.read_processing));
    }
}
