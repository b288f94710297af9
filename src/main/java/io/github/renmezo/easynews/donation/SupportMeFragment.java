/*
 * Shows a support screen where the user buys coin packs, subscriptions or treat items through an
 * in-app billing helper, watches a rewarded ad for one coin, and sees the current coin total. The
 * helper is created on resume once KeyLoader hands over a key; its setup callback queries
 * inventory, and the inventory callback fills the treat grid with prices. Purchase buttons launch
 * flows whose results come back through onActivityResult into the helper and then to
 * purchaseListener, which credits treats at once and sends coin packs through consumeListener
 * first. Each callback returns early once onDestroy has disposed the helper and cleared the field.
 */
package io.github.renmezo.easynews.donation;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.adapter.PayAdapter;
import io.github.renmezo.easynews.ads.AdManager;
import io.github.renmezo.easynews.ads.AdLoader;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.api.message.CoinUtils;
import io.github.renmezo.easynews.api.message.PurchaseVerifier;
import io.github.renmezo.easynews.api.message.KeyLoader;
import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.utils.inapp_billing_utils.IabHelper;
import io.github.renmezo.easynews.utils.inapp_billing_utils.IabResult;
import io.github.renmezo.easynews.utils.inapp_billing_utils.Inventory;
import io.github.renmezo.easynews.utils.inapp_billing_utils.Purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A @{@link Fragment} to support me
 */
public class SupportMeFragment extends Fragment {

    private String logTag = "supportme";
    /**
     * Runs when startSetup completes; on success it asks for inventory so the grid can show
     * prices, otherwise the grid keeps the empty prices from setupPayList.
     */
    IabHelper.SetupListener setupListener = new IabHelper.SetupListener() {
        @Override
        public void onSetupFinished(IabResult result) {
            logDebug("Setup finished.");
            if (!result.isSuccess()) {
                // Oh noes, there was aya problem.
                logDebug("Problem setting up in-app billing");
                return;
            }

            // onDestroy may have disposed the helper while setup was running, and queryInventory
            // dereferences billingHelper, so a null helper must stop here.
            if (billingHelper == null) return;

            // IAB is fully set up. Now, let's get an inventory of stuff we own.
            queryInventory();
        }
    };
    /**
     * Set in onCreateView and used for toasts, ad calls, flag writes and the billing helper, so
     * nothing here may run before the view is created.
     */
    private Context context;
    private RecyclerView payList;
    private PayAdapter payAdapter;
    /**
     * Handles the outcome of every purchase flow launched by the buttons below; it is also
     * returned by getPurchaseListener.
     */
    IabHelper.PurchaseListener purchaseListener = new IabHelper.PurchaseListener() {
        @Override
        public void onPurchaseFinished(IabResult result, Purchase purchase) {
            logDebug("Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (billingHelper == null) return;

            if (result.isFailure()) {
                String errorMsg = IabHelper.getResponseDesc(result.getResponse());
                // The switch matches the text description of the response code, so a cancellation
                // shows nothing, an already owned item gets the have_purchased message, and any
                // other failure shows the description itself.
                switch (errorMsg) {
                    case "-1005:User cancelled":
                    case "1:User Canceled":
                        break;
                    case "7:Item Already Owned": // Already have item.
                        showToast(getString(R.string.have_purchased) + UiUtils.codePointToString(0x1F601));
                        break;
                    default:
                        showToast(errorMsg + UiUtils.codePointToString(0x1F61E));
                }

                return;
            }

            // A purchase that fails PurchaseVerifier stops here, before any coins or flags are
            // granted.
            if (!PurchaseVerifier.verify(purchase)) {
                showToast("Authenticity verification failed.");
                return;
            }

            String purId = purchase.getSku();
            // Subscriptions set the fourth flag, the two coin packs are consumed first and
            // credited only in consumeListener, and treats are credited now through addCoins; for
            // example "lunch" adds 200 coins. Any other SKU only reaches the final log line.
            switch (purId) {
                case "sub_yearly":
                case "infinite_eler_coin_one_month":
                    showToast(getString(R.string.thank_your_for_subscribing) + " " + UiUtils.codePointToString(0x1F60E));
                    NetworkUtils.setFourthFlag(context, true);
                    break;
                case "200_coins":
                case "400_coins":
                    try {
                        // Consuming the pack lets it be bought again; if another async call is
                        // running, the consume is skipped and this purchase credits no coins here.
                        billingHelper.consumeAsync(purchase, consumeListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        logDebug("Error consuming. Another async operation in progress.");
                        return;
                    }
                    break;
                case "coffee":
                    addCoins(100);
                    break;
                case "juice":
                    addCoins(50);
                    break;
                case "cookie2":
                    addCoins(50);
                    break;
                case "blue_moon":
                    addCoins(100);
                    break;
                case "lunch":
                    addCoins(200);
                    break;
                case "dinner":
                    addCoins(200);
                    break;
                default:
                    break;
            }
            logDebug("Purchase successful.");
        }
    };
    /**
     * Credits coin packs only after consumption succeeds, 200 or 400 by SKU; any other SKU
     * reaching this point gets the success toast but no coins.
     */
    IabHelper.ConsumeListener consumeListener = new IabHelper.ConsumeListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {

            // if we were disposed of in the meantime, quit.
            if (billingHelper == null) return;

            if (result.isFailure()) {
                UiUtils.showSnackbar(getString(R.string.purchase_failed));
            } else {
                if (purchase.getSku().equals("200_coins")) {
                    CoinUtils.addCoins(200);
                } else if (purchase.getSku().equals("400_coins")) {
                    CoinUtils.addCoins(400);
                }
                showToast(getString(R.string.purchase_succeed) + " " + UiUtils.codePointToString(0x1F60E));
                updateCoinsText();
            }
        }
    };
    /**
     * Stays null until KeyLoader returns a key and becomes null again after onDestroy; buttons and
     * callbacks test it before use.
     */
    private IabHelper billingHelper;
    /**
     * Passed to PayAdapter and refilled in place by updateItems rather than replaced.
     */
    private List<PayItem> payItems = new ArrayList<>();
    /**
     * False here, so logDebug writes nothing to the log.
     */
    private boolean debugEnabled = false;
    /**
     * Found in onCreateView; updateCoinsText needs it to be set.
     */
    TextView coinsView;

    /**
     * Holds the six treat SKUs requested by queryInventory, in the same order as the SKU array in
     * updateItems.
     */
    private List<String> getSkuList() {
        List<String> skuList = new ArrayList<>();
        skuList.addAll(Arrays.asList(
                "cookie2", "juice", "coffee",
                "blue_moon", "lunch", "dinner"));
        return skuList;
    }

    /**
     * Builds the six grid items from parallel arrays indexed 0 to 5, so titles, icons, prices,
     * gifts and SKUs must stay in matching order; every price stays an empty string unless a query
     * succeeded with a non-null inventory.
     */
    private void updateItems(boolean queryFailed, Inventory inv) {
        String[] titles = new String[]{getString(R.string.pay_cookie_title), getString(R.string.pay_juice_title),
                getString(R.string.pay_coffee_title), getString(R.string.pay_beer_title),
                getString(R.string.pay_lunch_title), getString(R.string.pay_dinner_title)};
        int[] resIds = new int[]{R.drawable.ic_icons8_cookies, R.drawable.ic_icons8_cocktail,
                R.drawable.ic_icons8_coffee_to_go, R.drawable.ic_icons8_beer,
                R.drawable.ic_lunch, R.drawable.ic_dinner};
        String[] prices = new String[]{"", "", "", "", "", ""};
        String[] gifts = new String[]{getString(R.string.cookie_gift), getString(R.string.juice_gift),
                getString(R.string.coffee_gift), getString(R.string.beer_gift),
                getString(R.string.lunch_gift), getString(R.string.dinner_gift)};
        String[] skuList = new String[]{"cookie2", "juice", "coffee",
                "blue_moon", "lunch", "dinner"};

        // if this was a legit inventory query, get the things from it
        if (!queryFailed && inv != null) {
            // get prices
            for (int i = 0; i < 6; i++) {
                // Relies on the inventory holding details for each SKU here, which is why the
                // query asks for the same list from getSkuList.
                prices[i] = inv.getSkuDetails(skuList[i]).getPrice();
            }
        }
        payItems.clear();
        for (int i = 0; i < 6; i++) {
            payItems.add(new PayItem(titles[i], resIds[i], prices[i], gifts[i], skuList[i]));
        }
        // Any empty price turns off the adapter's showDescription; the first call from
        // setupPayList has all six prices empty, so it always does.
        for (int i = 0; i < 6; i++) {
            if (prices[i].isEmpty()) {
                payAdapter.showDescription = false;
            }
        }
        payAdapter.notifyDataSetChanged();
    }

    private void logDebug(String s) {
        if (debugEnabled) Log.d(logTag, s);
    }

    /**
     * Used for treat purchases; unlike the coin-pack path it also sets the third flag before
     * refreshing the shown total.
     */
    private void addCoins(int coins) {
        showToast(getString(R.string.purchase_succeed) + " " + UiUtils.codePointToString(0x1F60E));
        CoinUtils.addCoins(coins);
        NetworkUtils.setThirdFlag(context, true);
        updateCoinsText();

    }

    /**
     * Lays out a two-column vertical staggered grid and fills it at once with unpriced items, so
     * the grid appears before billing is ready.
     */
    private void setupPayList() {

        payList.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));

        payList.setHasFixedSize(true);

        payAdapter = new PayAdapter(context, payItems, this);
        payList.setAdapter(payAdapter);
        payList.setNestedScrollingEnabled(false); //disable scrolling grid view

        updateItems(true, null);
    }

    /**
     * KeyLoader supplies the key through a callback and the field is assigned only inside it, so
     * until then billingHelper stays null and the buttons show the cannot-setup toast.
     */
    private void startBillingSetup() {

        KeyLoader.fetchKey(context, key -> {
            // create legit helper object and store it in the member variable
            billingHelper = new IabHelper(context, key);
            billingHelper.enableDebugLogging(false);
            billingHelper.startSetup(setupListener);
        });
    }

    private void showToast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPause() {
        AdManager.getInstance().pauseRewardedAd(context);
        super.onPause();

    }

    @Override
    public void onResume() {
        AdManager.getInstance().resumeRewardedAd(context);

        // Creates the helper on the first resume, or restarts setup when an earlier attempt did
        // not finish; a helper whose setup is done is left as it is.
        if (billingHelper == null) {
            startBillingSetup();
        } else if (!billingHelper.isSetupDone()) {
            billingHelper.startSetup(setupListener);
        }
        super.onResume();
    }

    /**
     * Runs after onCreateView has found payList, which setupPayList needs.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // setup adapter

        setupPayList();
    }

    /**
     * Returns null while the key is still loading or after onDestroy.
     */
    public IabHelper getHelper() {
        return billingHelper;
    }

    public IabHelper.PurchaseListener getPurchaseListener() {
        return purchaseListener;
    }

    /**
     * Asks for details of the treat SKUs; the callback always calls updateItems with the failure
     * flag, so a failed query keeps empty prices. Requires billingHelper to be set. If the service
     * is unavailable nothing is queried, and if another async call is running the exception is
     * printed and the grid keeps its current items.
     */
    public void queryInventory() {

        List<String> skuList = getSkuList();
        IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener;
        queryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                if (result.isFailure()) {
                    UiUtils.showSnackbar(UiUtils.getString2(R.string.cannot_get_inventory) + UiUtils.codePointToString(0x1F61E));
                }
                updateItems(result.isFailure(), inventory);
            }
        };
        if (!billingHelper.isServiceAvailable()) {
            return;
        }
        try {
            billingHelper.queryInventoryAsync(true, skuList, null, queryInventoryFinishedListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }

    }

    public void updateCoinsText() {
        // Concatenating with an empty string turns the coin count into text for the view.
        String text = CoinUtils.getCoins() + "";
        coinsView.setText(text);
    }

    /**
     * The helper checks whether the result belongs to its pending purchase flow; results it does
     * not handle go to the default fragment handling.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        logDebug("onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (billingHelper == null) {
            logDebug("mHelper is null");
            return;
        }

        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            logDebug("onActivityResult handled by IABUtil.");
        }

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Context is captured first because updateCoinsText and every listener below use it.
        context = getContext();

        View view = inflater.inflate(R.layout.fragment_support_me_google_pay, container, false);

        coinsView = view.findViewById(R.id.num_coins);
        updateCoinsText();

        CardView eler200ItemBtn = view.findViewById(R.id.eler_200);
        CardView eler400ItemBtn = view.findViewById(R.id.eler_400);
        CardView subspMth = view.findViewById(R.id.subsp_mth_btn);
        CardView subspYear = view.findViewById(R.id.subsp_year_btn);
        CardView rewardVideo = view.findViewById(R.id.reward_video_btn);

        // Eler coin 200 button
        eler200ItemBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                try {
                    // A purchase is launched only when the helper exists and reports the service
                    // as available; otherwise a toast says the service could not be set up. The
                    // result reaches purchaseListener, which consumes this pack and credits 200
                    // coins in consumeListener.
                    if (billingHelper != null && billingHelper.isServiceAvailable()) {
                        if (billingHelper != null) {
                            billingHelper.launchPurchaseFlow(
                                    getActivity(),
                                    "200_coins",
                                    9214, purchaseListener,
                                    "DEVELOPER_PAYLOAD_PLACEHOLDER");
                        }
                    } else {
                        Toast.makeText(context, "SERVICE CANNOT SETUP " + UiUtils.codePointToString(0x1F61E), Toast.LENGTH_SHORT).show();
                    }

                } catch (IabHelper.IabAsyncInProgressException e) {
                    Toast.makeText(context, "Error launching purchase flow", Toast.LENGTH_SHORT).show();
                }
            }
        });

        eler400ItemBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {

                try {
                    // Works like the 200-coin button but for the 400-coin pack.
                    if (billingHelper != null && billingHelper.isServiceAvailable()) {
                        if (billingHelper != null) {
                            billingHelper.launchPurchaseFlow(
                                    getActivity(),
                                    "400_coins",
                                    9214, purchaseListener,
                                    "DEVELOPER_PAYLOAD_PLACEHOLDER");
                        }
                    } else {
                        Toast.makeText(context, "SERVICE CANNOT SETUP " + UiUtils.codePointToString(0x1F61E), Toast.LENGTH_SHORT).show();
                    }

                } catch (IabHelper.IabAsyncInProgressException e) {
                    Toast.makeText(context, "Error launching purchase flow", Toast.LENGTH_SHORT).show();
                }

            }
        });

        subspMth.setOnClickListener(v1 -> {
            try {
                if (billingHelper != null && billingHelper.isServiceAvailable()) {
                    if (billingHelper != null) {
                        // Launches the monthly subscription as item type "subs" with no earlier
                        // SKUs passed; the result reaches purchaseListener, which sets the fourth
                        // flag.
                        billingHelper.launchSubscriptionPurchaseFlow(
                                getActivity(),
                                "infinite_eler_coin_one_month",
                                "subs",
                                null,
                                9214,
                                purchaseListener,
                                "DEVELOPER_PAYLOAD_PLACEHOLDER");
                    }
                } else {
                    Toast.makeText(context, "SERVICE CANNOT SETUP " + UiUtils.codePointToString(0x1F61E), Toast.LENGTH_SHORT).show();
                }

            } catch (IabHelper.IabAsyncInProgressException e) {
                Toast.makeText(context, "Error launching purchase flow", Toast.LENGTH_SHORT).show();
            }
        });

        // Same flow as the monthly button but for the yearly subscription SKU.
        subspYear.setOnClickListener(v1 -> {
            try {
                if (billingHelper != null && billingHelper.isServiceAvailable()) {
                    if (billingHelper != null) {
                        billingHelper.launchSubscriptionPurchaseFlow(
                                getActivity(),
                                "sub_yearly",
                                "subs",
                                null,
                                9214,
                                purchaseListener,
                                "DEVELOPER_PAYLOAD_PLACEHOLDER");
                    }
                } else {
                    Toast.makeText(context, "SERVICE CANNOT SETUP " + UiUtils.codePointToString(0x1F61E), Toast.LENGTH_SHORT).show();
                }

            } catch (IabHelper.IabAsyncInProgressException e) {
                Toast.makeText(context, "Error launching purchase flow", Toast.LENGTH_SHORT).show();
            }
        });

        // The rewarded ad callback credits one coin, shows a toast and refreshes the shown total.
        rewardVideo.setOnClickListener(view1 -> AdLoader.showRewardedAd(context, () -> {
            CoinUtils.addCoins(1);
            String text = UiUtils.getString2(R.string.eler_coins) + " +1";
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            updateCoinsText();
        }));


        // Found here but only configured in setupPayList, called from onViewCreated.
        payList = view.findViewById(R.id.pay_list);

        ImageView telegram = view.findViewById(R.id.telegram);
        ImageView qq = view.findViewById(R.id.qq);

        // Each icon opens its fixed link with ACTION_VIEW in whatever app handles it.
        telegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/joinchat/ExampleGroupInvite"));
                startActivity(intent);
            }
        });
        qq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://jq.qq.com/?_wv=1027&k=ExampleKey"));
                startActivity(intent);
            }
        });

        return view;
    }

    /**
     * Disposing the helper and nulling the field makes the listeners' null checks ignore any
     * billing callback that arrives afterwards.
     */
    @Override
    public void onDestroy() {
        AdManager.getInstance().destroyRewardedAd(context);

        logDebug("Destroying helper.");
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }
        super.onDestroy();
    }
}
