/*
 * Helpers for building avatar URLs and turning subscriptions into local flags.
 */
package io.github.renmezo.easynews.user;

import android.content.Context;

import io.github.renmezo.easynews.api.message.ApiConfig;
import io.github.renmezo.easynews.preferences.NetworkUtils;

public class UserHelper {
    /**
     * Plain concatenation with no separator, so avatarUrl needs its own leading slash:
     * "/img/a.png" becomes the base URL followed by /img/a.png.
     */
    public static String buildUrl(String avatarUrl) {
        return ApiConfig.apiBaseUrl + avatarUrl;
    }

    public static void applySubscriptions(Context context, Subscription[] subscriptions) {
        for (Subscription subscription : subscriptions) {
            // subscription type "2828" turns the prime flag on
            if (subscription.getType().equals("2828")) {
                NetworkUtils.setSecondFlag(context, true);
            }
        }
    }
}
