/*
 * The store's details of one product, as the billing service lists them: its id and its price
 * formatted in the buyer's currency.
 */
package io.github.renmezo.easynews.utils.inapp_billing_utils;

public class SkuDetails {
    private final String mSku;
    private final String mPrice;

    SkuDetails(String sku, String price) {
        mSku = sku;
        mPrice = price;
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }
}
