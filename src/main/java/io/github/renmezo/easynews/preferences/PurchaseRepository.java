/*
 * Holds the WeChat Pay order the app is waiting on (a wxapi.PurchaseInfo as Gson JSON) in the
 * PURCHASE preferences file, until WXPayEntryActivity gets WeChat's answer and clears it.
 */
package io.github.renmezo.easynews.preferences;

import android.content.Context;

import com.google.gson.Gson;

import io.github.renmezo.easynews.wxapi.PurchaseInfo;

public class PurchaseRepository {
    private static final String PREF_NAME_PURCHASE = "PURCHASE";
    private static final String PENDING_PURCHASE = "PENDING_PURCHASE";

    /** The pending order, or null when there is none. */
    public static PurchaseInfo load(Context context) {
        return new Gson().fromJson(context.getSharedPreferences(PREF_NAME_PURCHASE, Context.MODE_PRIVATE)
                .getString(PENDING_PURCHASE, ""), PurchaseInfo.class);
    }

    public static void clear(Context context) {
        context.getSharedPreferences(PREF_NAME_PURCHASE, Context.MODE_PRIVATE).edit().remove(PENDING_PURCHASE).apply();
    }
}
