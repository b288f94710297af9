/*
 * Opens the translator dialog over MainActivity with language lists seeded into LanguagePrefs,
 * then checks its spinners and how it retries. The second test sends a text, then makes the next
 * request fail by pointing the static ApiConfig.apiBaseUrl at an unreachable path. It restores the
 * address and expects the new text to be sent again and translated.
 */
package io.github.renmezo.easynews.dialog2;

import static io.github.renmezo.easynews.StandIn.await;
import static io.github.renmezo.easynews.tools.Screens.click;
import static io.github.renmezo.easynews.tools.Screens.snackbar;
import static io.github.renmezo.easynews.tools.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.StandIn;
import io.github.renmezo.easynews.api.message.ApiConfig;
import io.github.renmezo.easynews.api.message.CoinUtils;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.preferences.LanguagePrefs;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TranslatorDialogTest {

    @BeforeClass
    public static void start() throws Exception {
        StandIn.start();
    }

    @AfterClass
    public static void stop() {
        StandIn.stop();
    }

    /** The translator over the activity, with English and Japanese cached and Japanese the saved target. */
    private static View open(MainActivity activity) {
        // Both lists are stored with the current time as their last update, together with a
        // detection label and a saved target code. UiUtils then shows the dialog, which is found
        // by its "translator" tag after the main looper runs.
        LanguagePrefs.setSupportTranslationLanguagesJson(activity,
                "[{\"code\":\"en\",\"name\":\"English\"},{\"code\":\"ja\",\"name\":\"Japanese\"}]");
        LanguagePrefs.setLastUpdateTranslationLanguageListTime(activity, System.currentTimeMillis());
        LanguagePrefs.setSupportTextToSpeechVoicesJson(activity, "[{\"name\":\"ja-JP-Wavenet-A\",\"language\":\"ja\"}]");
        LanguagePrefs.setLastUpdateTextToSpeechVoicesListTime(activity, System.currentTimeMillis());
        LanguagePrefs.setDetectLanguageTranslation(activity, "Detect");
        LanguagePrefs.setTranslateToLanguageCode(activity, "ja");

        UiUtils.showTranslator(activity);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag("translator").getView();
    }

    @Test
    public void offersTheCachedLanguagesWithDetectionFirstAndTheSavedTarget() {
        View dialog = open(Robolectric.buildActivity(MainActivity.class).setup().get());
        Spinner from = dialog.findViewById(R.id.translation_from);
        Spinner to = dialog.findViewById(R.id.translation_to);
        // The source spinner holds the detection label plus both languages, 1 + 2 = 3. The target
        // spinner holds only the 2 languages and starts on Japanese, from the saved code ja.
        assertEquals(3, from.getAdapter().getCount());
        assertEquals("Detect", from.getAdapter().getItem(0));
        assertEquals(2, to.getAdapter().getCount());
        assertEquals("Japanese", to.getSelectedItem());
    }

    @Test
    public void aNewTextWhoseTranslationFailedIsSentAgainWhileTheOldResultShows() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CoinUtils.addCoins(1);
        View dialog = open(activity);
        EditText source = dialog.findViewById(R.id.translation_source);
        source.setText("cat");
        click(dialog, R.id.translate_fbtn);
        // The server's answer echoes the source and target codes with the word.
        await("the first result", () -> text(dialog, R.id.translation_result).equals("[en→ja] cat"));

        source.setText("dog");
        String api = ApiConfig.apiBaseUrl;
        // Appending a path makes the next request fail. The finally block restores the address
        // even if the wait fails, since the field is static and later tests read it.
        ApiConfig.apiBaseUrl = api + "/unreachable";
        try {
            click(dialog, R.id.translate_fbtn);
            await("the failure", () -> activity.getString(R.string.network_unavailable).equals(snackbar(activity)));
        } finally {
            ApiConfig.apiBaseUrl = api;
        }
        // The translation of "dog" failed once while the result for "cat" still shows. This tap
        // must send "dog" again and replace the result.
        click(dialog, R.id.translate_fbtn);
        await("the second result", () -> text(dialog, R.id.translation_result).equals("[en→ja] dog"));
    }
}
