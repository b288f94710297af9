/*
 * Shows the coin dialog over MainActivity and checks its free-coin button and reward callback.
 * With no rewarded video loaded, a tap shows no toast, and running the reward callback's next()
 * adds exactly one coin.
 */
package io.github.renmezo.easynews.dialog2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.ads.AdManager;
import io.github.renmezo.easynews.api.message.CoinUtils;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CoinDialogTest {

    @Test
    public void freeCoinNeedsALoadedVideoAndTheRewardAddsOneCoin() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        UiUtils.showCoinDialog(activity, "<b>1</b> coin");
        shadowOf(Looper.getMainLooper()).idle();
        CoinDialog dialog = (CoinDialog) activity.getSupportFragmentManager().findFragmentByTag("coin_dialog");

        // The ad manager is cleared and earlier toasts are dropped, so the null toast below can
        // only mean the tap showed none.
        AdManager.clearInstance();
        ShadowToast.reset();
        // with no rewarded video yet, the tap starts loading one instead of saying it isn't ready
        dialog.getView().findViewById(R.id.get_free_coin_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        new CoinRewardCallback(dialog).next();
        assertEquals(1, CoinUtils.getCoins());
    }
}
