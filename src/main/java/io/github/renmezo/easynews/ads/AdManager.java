/*
 * Holds one shared AdManager that builds and drives the banner, interstitial and rewarded ads for
 * AdLoader. Banners are created fresh on each loadBanner call and are put into the caller's
 * FrameLayout only from the listener's onAdLoaded() callback. The interstitial object is created by
 * loadInterstitial and kept until its ad closes or fails to load, and showInterstitial issues a
 * new request on it each time and
 * reports back through AdLoader.AdCallback. The rewarded object is replaced on every
 * loadRewardedAd call and kept in rewardedAd, until its ad closes or fails to load, so the pause,
 * resume and destroy methods can reach it; all three do nothing while it is null.
 */
package io.github.renmezo.easynews.ads;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.preferences.AuthManager;

public class AdManager {


    /**
     * Created lazily by getInstance and dropped by clearInstance; the ad fields below last only as
     * long as this instance.
     */
    private static AdManager instance;
    private InterstitialAd interstitialAd;
    /**
     * Package-private so AdLoader.showRewardedAd can inspect it before it calls loadRewardedAd.
     */
    RewardedVideoAd rewardedAd;

    /**
     * After this runs, the next getInstance builds a new manager with both ad fields null, so the
     * interstitial is created again on its next use.
     */
    public static void clearInstance() {
        if (instance != null)
            instance = null;
    }

    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    private void loadInterstitial(Context context) {
        // Created when missing; later calls keep the existing object and its unit ID until it is
        // dropped after the ad closes or fails to load.
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(context);
            // Non-debug builds and debug builds use different ad unit ID strings, and the same
            // split appears for banners and rewarded ads.
            if (!ELer.DEBUG) {
                interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
            } else {
                interstitialAd.setAdUnitId("ca-app-pub-3940256099942544/8691691433");
            }

        }
    }

    public void pauseRewardedAd(Context context) {
        if (rewardedAd != null) {
            rewardedAd.pause(context);
        }
    }

    void loadBanner(Context context, FrameLayout adView) {

        // A new AdView is built on every call, so calling twice for one container sends two
        // requests, and the container keeps whichever view reached onAdLoaded() last.
        AdView mAdView = new AdView(context);
        mAdView.setAdSize(AdSize.SMART_BANNER);
        if (!ELer.DEBUG) {
            mAdView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        } else {
            mAdView.setAdUnitId("ca-app-pub-3940256099942544/6300978111");
        }

        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
                // Clearing first keeps the container to a single ad view when onAdLoaded() fires
                // more than once.
                adView.removeAllViews();
                adView.addView(mAdView);
            }
        });
    }

    public void resumeRewardedAd(Context context) {
        if (rewardedAd != null) {
            rewardedAd.resume(context);
        }
    }

    public void destroyRewardedAd(Context context) {
        if (rewardedAd != null) {
            rewardedAd.destroy(context);
        }
    }

    /**
     * Precondition: context must be an Activity, because both callbacks cast it; any other Context
     * throws ClassCastException when they run.
     */
    void showInterstitial(Context context, AdLoader.AdCallback callback) {
        loadInterstitial(context);

        interstitialAd.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
        interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdClosed() {
                // The callback is skipped once the Activity is finishing, and a null callback is
                // allowed.
                if (callback != null && !((android.app.Activity) context).isFinishing()) {
                    callback.next();
                }
                interstitialAd = null;
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                interstitialAd = null;
            }

            @Override
            public void onAdLoaded() {
                if (callback != null && !((android.app.Activity) context).isFinishing()) {
                    callback.onClosed();
                }
                // Runs even when the callback was skipped, so the time stored through AuthManager
                // is updated on every onAdLoaded().
                interstitialAd.show();
                AuthManager.setInterstitialAdsLoadedTime(context, System.currentTimeMillis());
            }
        });
    }

    void loadRewardedAd(Context context, AdLoader.RewardListener listener) {

        // Each call replaces rewardedAd with a new object from
        // MobileAds.getRewardedVideoAdInstance, so pause, resume and destroy act only on the latest
        // one.
        rewardedAd = MobileAds.getRewardedVideoAdInstance(context);

        if (!ELer.DEBUG) {
            rewardedAd.loadAd("YOUR_REWARDED_AD_UNIT_ID", new com.google.android.gms.ads.AdRequest.Builder().build());
        } else {
            rewardedAd.loadAd("ca-app-pub-3940256099942544/5224354917", new com.google.android.gms.ads.AdRequest.Builder().build());
        }

        rewardedAd.setRewardedVideoAdListener(new com.google.android.gms.ads.reward.RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdOpened() {
            }

            @Override
            public void onRewardedVideoStarted() {
            }

            @Override
            public void onRewardedVideoAdClosed() {
                rewardedAd = null;
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
            }

            @Override
            public void onRewardedVideoAdLoaded() {
                if (!((android.app.Activity) context).isFinishing()) {
                    rewardedAd.show();
                }
            }

            @Override
            public void onRewardedVideoCompleted() {
            }

            @Override
            public void onRewarded(com.google.android.gms.ads.reward.RewardItem rewardItem) {

                if (!((android.app.Activity) context).isFinishing()) {
                    listener.next();
                }
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int i) {
                rewardedAd = null;
            }
        });

    }
}
