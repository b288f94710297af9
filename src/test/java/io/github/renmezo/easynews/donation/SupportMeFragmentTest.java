/*
 * Hosts SupportMeFragment in MainActivity, where the in-app billing helper never finishes setup,
 * and checks what each purchase entry point and the purchase listener do. The first test taps
 * every buy and subscribe control and the reward video button. The second feeds results straight
 * into the fragment's PurchaseListener and checks coins, the shown balance, ads and login state.
 */
package io.github.renmezo.easynews.donation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.StandIn;
import io.github.renmezo.easynews.ads.AdLoader;
import io.github.renmezo.easynews.ads.AdManager;
import io.github.renmezo.easynews.api.message.CoinUtils;
import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;
import io.github.renmezo.easynews.utils.inapp_billing_utils.IabHelper;
import io.github.renmezo.easynews.utils.inapp_billing_utils.IabResult;
import io.github.renmezo.easynews.utils.inapp_billing_utils.Purchase;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SupportMeFragmentTest {
    @BeforeClass
    public static void startServer() throws Exception {
        StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        StandIn.stop();
    }

    private static String latestToast() {
        // String.valueOf turns a missing toast into "null", so tests compare text without a null
        // check.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buyingAndSubscribingReportBillingUnavailableAndGrantNothing() throws Exception {
        SupportMeFragment page = new SupportMeFragment();
        MainActivity activity = StandIn.host(page);
        StandIn.await(() -> page.getHelper() != null);
        // The helper exists but its setup is not done, so each purchase control below reports that
        // it cannot set up.
        assertFalse(page.getHelper().isSetupDone());
        View view = page.getView();

        for (int card : new int[]{R.id.eler_200, R.id.eler_400, R.id.subsp_mth_btn, R.id.subsp_year_btn}) {
            ShadowToast.reset();
            view.findViewById(card).performClick();
            assertTrue(latestToast().startsWith("SERVICE CANNOT SETUP"));
        }
        RecyclerView payList = view.findViewById(R.id.pay_list);
        // The list is measured and laid out by hand so it has a child row to click.
        payList.measure(0, 0);
        payList.layout(0, 0, 1000, 2000);
        ShadowToast.reset();
        payList.getChildAt(0).performClick();
        assertTrue(latestToast().startsWith("SERVICE CANNOT SETUP"));

        AdManager.clearInstance();
        ShadowToast.reset();
        // with no rewarded video yet, the tap starts loading one instead of saying it isn't ready
        view.findViewById(R.id.reward_video_btn).performClick();
        // "null" here means the tap showed no toast at all.
        assertEquals("null", latestToast());
        assertEquals(0, CoinUtils.getCoins());
        assertFalse(NetworkUtils.isLoggedIn(activity));
        assertTrue(AdLoader.canShowAds(activity));
    }

    private static Purchase purchase(String sku, String payload) throws Exception {
        // Builds an inapp purchase from JSON that holds only the product id and developer payload,
        // with an empty signature.
        return new Purchase("inapp", "{\"productId\":\"" + sku + "\",\"developerPayload\":\"" + payload + "\"}", "");
    }

    @Test
    public void onlyAVerifiedPurchaseGivesCoinsAndCoinPacksNeedTheStore() throws Exception {
        SupportMeFragment page = new SupportMeFragment();
        MainActivity activity = StandIn.host(page);
        StandIn.await(() -> page.getHelper() != null);
        IabHelper.PurchaseListener listener = page.getPurchaseListener();

        listener.onPurchaseFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null), null);
        // The message starts with the response code and its description.
        assertTrue(latestToast().startsWith("3:Billing Unavailable"));

        listener.onPurchaseFinished(new IabResult(0, null), purchase("coffee", "someone else's"));
        // A payload the listener does not accept is rejected with this toast and grants nothing.
        assertEquals("Authenticity verification failed.", latestToast());
        assertEquals(0, CoinUtils.getCoins());

        // a bought coin pack counts once the store has consumed it, and the store isn't here
        listener.onPurchaseFinished(new IabResult(0, null), purchase("200_coins", "DEVELOPER_PAYLOAD_PLACEHOLDER"));
        assertEquals(0, CoinUtils.getCoins());

        listener.onPurchaseFinished(new IabResult(0, null), purchase("coffee", "03688794228140222909"));
        // A coffee purchase with the payload the listener accepts grants 100 coins, shows 100 in
        // the balance view and turns ads off.
        assertEquals(100, CoinUtils.getCoins());
        assertEquals("100", ((android.widget.TextView) page.getView().findViewById(R.id.num_coins)).getText().toString());
        assertFalse(AdLoader.canShowAds(activity));

        listener.onPurchaseFinished(new IabResult(0, null), purchase("sub_yearly", "DEVELOPER_PAYLOAD_PLACEHOLDER"));
        // After the yearly subscription result, NetworkUtils.isLoggedIn reports true.
        assertTrue(NetworkUtils.isLoggedIn(activity));
    }
}
