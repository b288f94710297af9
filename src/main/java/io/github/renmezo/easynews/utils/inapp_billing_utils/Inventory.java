/*
 * What an inventory query returned: the store's details of the products asked for, by product id.
 */
package io.github.renmezo.easynews.utils.inapp_billing_utils;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }
}
