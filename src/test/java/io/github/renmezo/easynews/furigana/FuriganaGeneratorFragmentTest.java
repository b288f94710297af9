/*
 * Checks the furigana generator screen hosted through StandIn.host. A click on the button turns
 * the typed text into a result page with ruby markup, and one use is counted. A second click on
 * the same text keeps the shown result, without counting again or opening the coin dialog. After
 * one coin is taken away, new text brings up the dialog tagged coin_dialog.
 */
package io.github.renmezo.easynews.furigana;

import static io.github.renmezo.easynews.StandIn.await;
import static io.github.renmezo.easynews.tools.Screens.click;
import static io.github.renmezo.easynews.tools.Screens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.StandIn;
import io.github.renmezo.easynews.api.message.CoinUtils;
import io.github.renmezo.easynews.preferences.UsageCountPrefs;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FuriganaGeneratorFragmentTest {

    @BeforeClass
    public static void start() throws Exception {
        StandIn.start();
    }

    @AfterClass
    public static void stop() {
        StandIn.stop();
    }

    @Test
    public void addsFuriganaCountsTheUseKeepsTheResultForTheSameTextAndStopsWithoutCoins() throws Exception {
        FuriganaGeneratorFragment fragment = new FuriganaGeneratorFragment();
        MainActivity activity = StandIn.host(fragment);
        View root = fragment.getView();
        EditText input = root.findViewById(R.id.raw_text);
        input.setText("日本語を勉強します");

        click(root, R.id.floating_action_btn);
        await("furigana", () -> shown(root, R.id.furigana_result_container));
        // The result is read from the data last loaded into the result WebView.
        String page = shadowOf((WebView) root.findViewById(R.id.result)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("<ruby>日本語<rt>にほんご</rt></ruby>"));
        assertEquals(1, UsageCountPrefs.getFuriganaCount(activity));

        click(root, R.id.floating_action_btn);
        // Same text as before: no coin dialog opens and the count stays at 1.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("coin_dialog"));
        assertEquals(1, UsageCountPrefs.getFuriganaCount(activity));

        CoinUtils.addCoins(-1);
        input.setText("毎日");
        // The text is changed so the earlier result cannot be reused and the coin check applies
        // again.
        click(root, R.id.floating_action_btn);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("coin_dialog"));
    }
}
