package io.github.renmezo.easynews.api.message;

import io.github.renmezo.easynews.utils.inapp_billing_utils.Purchase;

public class PurchaseVerifier {
    public static boolean isPremiumPurchase(Purchase purchase){
        return purchase.getSku().equals("YOUR_PREMIUM_PURCHASE_ID");
    }
}
