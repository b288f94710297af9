/*
 * Checks the local coin wallet in CoinUtils: which features the balance or the paid-access flag
 * opens, and how the daily and weekly use counters charge coins. The first test expects the wallet
 * to start at zero, and every check takes the application context from Robolectric.
 */
package io.github.renmezo.easynews.api.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import io.github.renmezo.easynews.preferences.NetworkUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoinUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void paidFeaturesNeedACoinUnlessPaidAccess() {
        // With zero coins, downloads and lessons are closed.
        assertEquals(0, CoinUtils.getCoins());
        assertFalse(CoinUtils.canDownloadAudio(context));
        assertFalse(CoinUtils.canAccessLesson(context));
        // translation is charged afterwards, every third use: it is open down to zero coins
        assertTrue(CoinUtils.canTranslate(context));

        // One coin allows playing; spendCoinForPlay takes the wallet back to zero, which closes
        // playing again.
        CoinUtils.addCoins(1);
        assertTrue(CoinUtils.canPlayAudio(context));
        CoinUtils.spendCoinForPlay();
        assertFalse(CoinUtils.canPlayAudio(context));

        // setFourthFlag(true) opens notes while the wallet is at zero.
        NetworkUtils.setFourthFlag(context, true);
        assertTrue(CoinUtils.canUseNotes(context));
    }

    @Test
    public void clearCoinsEmptiesTheWallet() {
        CoinUtils.addCoins(5);
        CoinUtils.clearCoins();
        assertEquals(0, CoinUtils.getCoins());
    }

    @Test
    public void furiganaCostsACoinEveryFifthUseAndTranslationEveryThird() {
        // incrementDailyUse charges on the fifth call: four calls keep 10, and the fifth leaves 9.
        CoinUtils.addCoins(10);
        for (int i = 0; i < 4; i++) CoinUtils.incrementDailyUse(context);
        assertEquals(10, CoinUtils.getCoins());
        CoinUtils.incrementDailyUse(context);
        assertEquals(9, CoinUtils.getCoins());

        // incrementWeeklyUse charges on every third call: calls 3 and 6 take one coin each, so 9 →
        // 8 → 7.
        for (int i = 0; i < 2; i++) CoinUtils.incrementWeeklyUse(context);
        assertEquals(9, CoinUtils.getCoins());
        CoinUtils.incrementWeeklyUse(context);
        assertEquals(8, CoinUtils.getCoins());
        for (int i = 0; i < 3; i++) CoinUtils.incrementWeeklyUse(context);
        assertEquals(7, CoinUtils.getCoins());
    }
}
