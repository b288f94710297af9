package io.github.renmezo.easynews.dialog2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.preferences.LanguagePrefs;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TranslatorDialogTest {

    @Test
    public void offersTheCachedLanguagesWithDetectionFirstAndTheSavedTarget() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LanguagePrefs.setSupportTranslationLanguagesJson(activity,
                "[{\"code\":\"en\",\"name\":\"English\"},{\"code\":\"ja\",\"name\":\"Japanese\"}]");
        LanguagePrefs.setLastUpdateTranslationLanguageListTime(activity, System.currentTimeMillis());
        LanguagePrefs.setSupportTextToSpeechVoicesJson(activity, "[{\"name\":\"ja-JP-Wavenet-A\",\"language\":\"ja\"}]");
        LanguagePrefs.setLastUpdateTextToSpeechVoicesListTime(activity, System.currentTimeMillis());
        LanguagePrefs.setDetectLanguageTranslation(activity, "Detect");
        LanguagePrefs.setTranslateToLanguageCode(activity, "ja");

        UiUtils.showTranslator(activity);
        shadowOf(Looper.getMainLooper()).idle();

        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("translator");
        Spinner from = dialog.getView().findViewById(R.id.translation_from);
        Spinner to = dialog.getView().findViewById(R.id.translation_to);
        assertEquals(3, from.getAdapter().getCount());
        assertEquals("Detect", from.getAdapter().getItem(0));
        assertEquals(2, to.getAdapter().getCount());
        assertEquals("Japanese", to.getSelectedItem());
    }
}
