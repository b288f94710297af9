/*
 * Robolectric test of the translation page against the server that StandIn starts for the class.
 * It hosts a TranslationFragment in MainActivity and waits until the target language label is
 * filled in. It then picks French as the target through the list picker and translates a Japanese
 * sentence with the source left on detect. Finally it checks the result text, the stored target
 * language code and the translation usage counter.
 */
package io.github.renmezo.easynews.translation;

import static io.github.renmezo.easynews.StandIn.await;
import static io.github.renmezo.easynews.tools.Screens.click;
import static io.github.renmezo.easynews.tools.Screens.pick;
import static io.github.renmezo.easynews.tools.Screens.shown;
import static io.github.renmezo.easynews.tools.Screens.text;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.StandIn;
import io.github.renmezo.easynews.preferences.LanguagePrefs;
import io.github.renmezo.easynews.preferences.UsageCountPrefs;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TranslationFragmentTest {

    @BeforeClass
    public static void start() throws Exception {
        StandIn.start();
    }

    @AfterClass
    public static void stop() {
        StandIn.stop();
    }

    @Test
    public void translatesFromTheDetectedLanguageIntoTheChosenOne() throws Exception {
        TranslationFragment fragment = new TranslationFragment();
        MainActivity activity = StandIn.host(fragment);
        View root = fragment.getView();
        // The labels are read only once the target reads English; after that the source label is
        // expected to show the detect option.
        await("languages", () -> text(root, R.id.translation_to).equals("English"));
        assertEquals("Detect language", text(root, R.id.translation_from));

        click(root, R.id.translation_to);
        pick(activity, "French");
        assertEquals("French", text(root, R.id.translation_to));
        // Picking in the list picker must also store the language code, not just change the label.
        assertEquals("fr", LanguagePrefs.getTranslateToLanguageCode(activity));

        ((EditText) root.findViewById(R.id.translation_source)).setText("今日はいい天気です");
        // The source label still shows the detect option, so the source language has to come from
        // detection.
        click(root, R.id.translate_fbtn);
        await("translation", () -> shown(root, R.id.translation_result_container));
        // The expected text puts the detected code ja and the chosen code fr ahead of the input.
        // This shows both the detection and the French choice reached the request.
        assertEquals("[ja→fr] 今日はいい天気です", text(root, R.id.translation_result));
        // One translation was made, so the stored count is 1. This relies on the count starting at
        // 0 in this test.
        assertEquals(1, UsageCountPrefs.getTranslationCount(activity));
    }
}
