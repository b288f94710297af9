/*
 * Static entry points that decide whether ads may appear and then delegate to the shared
 * AdManager; banner and interstitial requests are gated by canShowAds, and rewarded requests are
 * not.
 */
package io.github.renmezo.easynews.ads;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.Toast;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.preferences.NetworkUtils;

public class AdLoader {

    public static void showBannerAd(Context context, FrameLayout adView) {
        if (canShowAds(context)) {
            AdManager.getInstance().loadBanner(context, adView);
        }
    }

    /**
     * Example: with all four NetworkUtils flags false the result is true, and any single flag
     * being true, such as isThird, makes it false.
     */
    public static boolean canShowAds(Context context) {
        boolean isFirst = NetworkUtils.isFirstFlag(context);
        boolean isSecond = NetworkUtils.isSecondFlag(context);
        boolean isThird = NetworkUtils.isThirdFlag(context);
        boolean isFourth = NetworkUtils.isFourthFlag(context);

        // ads are shown only when none of the flags is set
        return !isFirst && !isSecond && !isThird && !isFourth;
    }

    public static void showRewardedAd(Context context, RewardListener listener) {
        // Calls loadRewardedAd when no rewarded object exists yet or its isLoaded() returns
        // true; every other case ends in the not-ready toast.
        if (AdManager.getInstance().rewardedAd == null || AdManager.getInstance().rewardedAd.isLoaded()) {
            AdManager.getInstance().loadRewardedAd(context, listener);
        } else {
            UiUtils.showToast(UiUtils.getString2(R.string.reward_video_ad_not_ready), Toast.LENGTH_SHORT);
        }
    }

    public static void showInterstitialAd(Context context, AdCallback callback) {
        if (canShowAds(context)) {
            AdManager.getInstance().showInterstitial(context, callback);
        }
    }

    public interface AdCallback {
        void next();

        void onClosed();
    }

    public interface RewardListener {
        void next();
    }
}
