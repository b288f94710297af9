package io.github.renmezo.easynews.api.message;

import io.github.renmezo.easynews.utils.inapp_billing_utils.Purchase;

public class PurchaseVerifier {
    public static boolean isPremiumPurchase(Purchase purchase){
        return purchase.getSku().equals("YOUR_PREMIUM_PURCHASE_ID");
    }

    /**
     * A purchase counts only when it comes back with a developer payload the app sends with its
     * purchases (the support page's cards and its donation list).
     */
    public static boolean verify(Purchase purchase) {
        String payload = purchase.getDeveloperPayload();
        return payload.equals("DEVELOPER_PAYLOAD_PLACEHOLDER") || payload.equals("03688794228140222909");
    }
}
