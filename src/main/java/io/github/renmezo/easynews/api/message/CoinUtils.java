/*
 * Keeps a coin balance as one integer in a private shared-preferences file, and decides whether a
 * feature may be used. Every spend goes through addCoins, which reads the balance with getCoins
 * and writes back the balance plus a delta. Two usage counters kept by UsageCountPrefs turn
 * repeated calls into occasional one-coin charges. The can* checks pass for a logged-in user
 * whatever the balance; otherwise they compare the stored balance with the cost.
 */
package io.github.renmezo.easynews.api.message;

import android.content.Context;
import android.content.SharedPreferences;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.preferences.UsageCountPrefs;

public class CoinUtils {
    /**
     * A negative num spends coins, and the sum is stored as is, so a balance of 0 after
     * addCoins(-1) becomes -1. apply() writes to disk in the background, but the in-memory
     * preferences update at once, so a following getCoins already sees the new value.
     */
    public static void addCoins(int num){
        SharedPreferences sharedPrefs = UiUtils.getPrefs(
                UiUtils.getString2(R.string.premium_shared_pref));
        SharedPreferences.Editor editor = sharedPrefs.edit();
        int numberCoins = getCoins() + num;

        editor.putInt(
                UiUtils.getString2(R.string.num_coins), numberCoins);
        editor.apply();
    }
    public static void clearCoins(){
        // Adds the negative of the current balance, so any balance, including a negative one, ends
        // at 0.
        addCoins(-getCoins());
    }

    /**
     * The counter runs 0, 1, 2, 3, 4. The call that finds 4 costs one coin and resets the counter
     * to 0, so starting from 0, every fifth call spends a coin.
     */
    public static void incrementDailyUse(Context context){
            int num = UsageCountPrefs.getFuriganaCount(context);
            if(num >= 4){
                addCoins(-1);
                UsageCountPrefs.setFuriganaCount(context, 0);
            }else{
                UsageCountPrefs.setFuriganaCount(context, ++num);
            }
    }

    /**
     * Each spendCoinFor* method takes exactly one coin without checking the balance; the can*
     * methods are the separate check.
     */
    public static void spendCoinForDownload() {
        addCoins(-1);
    }

    public static void spendCoinForPlay(){
        addCoins(-1);
    }

    public static void spendCoinForTranslate(Context context){
        addCoins(-1);
    }
    public static void spendCoinForSpeed() {
        addCoins(-1);
    }

    /**
     * Same scheme as incrementDailyUse with a threshold of 2: from 0 the counts go 1 and 2, and
     * the third call spends a coin and resets.
     */
    public static void incrementWeeklyUse(Context context) {
        int num = UsageCountPrefs.getTranslationCount(context);
        if(num >= 2){
            addCoins(-1);
            UsageCountPrefs.setTranslationCount(context, 0);
        }else{
            UsageCountPrefs.setTranslationCount(context, ++num);
        }
    }

    public static int getCoins() {
        SharedPreferences pref = UiUtils.getPrefs(UiUtils.getString2(R.string.premium_shared_pref));
        return pref.getInt(UiUtils.getString2(R.string.num_coins), 0);
    }

    /**
     * coinsToSpend is a signed delta. -1 asks for a balance of at least 1, and 0 only asks that
     * the balance is not negative; for example, a balance of 0 with -1 gives -1 < 0, which is
     * false.
     */
    private static boolean hasEnoughCoins(int coinsToSpend){
        SharedPreferences pref = UiUtils.getPrefs(UiUtils.getString2(R.string.premium_shared_pref));
        return pref.getInt(UiUtils.getString2(R.string.num_coins), 0) + coinsToSpend >= 0;
    }

    public static boolean canDownloadAudio(Context context) {
        // Because || short-circuits, the preferences are never read for a logged-in user.
        boolean hasEnoughCoin = NetworkUtils.isLoggedIn(context) || hasEnoughCoins(-1);
        return hasEnoughCoin;
    }

    public static boolean canTranslate(Context context){
        // Uses a cost of 0, so a balance of exactly 0 still passes; only a negative balance blocks
        // a user who is not logged in.
        boolean hasTranslationCount = NetworkUtils.isLoggedIn(context) || hasEnoughCoins(0);
        return hasTranslationCount;
    }

    public static boolean canPlayAudio(Context context) {
        boolean hasEnoughCoins = NetworkUtils.isLoggedIn(context) || hasEnoughCoins(-1);
        return hasEnoughCoins;
    }

    public static boolean canAccessLesson(Context context) {
        boolean hasEnoughCoins = NetworkUtils.isLoggedIn(context) || hasEnoughCoins(-1);
        return hasEnoughCoins;
    }

    public static boolean canUseVocabulary(Context context) {
        boolean hasEnoughCoins = NetworkUtils.isLoggedIn(context) || hasEnoughCoins(-1);
        return hasEnoughCoins;
    }

    public static boolean canUseQuiz(Context context) {
        boolean hasEnoughCoins = NetworkUtils.isLoggedIn(context) || hasEnoughCoins(-1);
        return hasEnoughCoins;
    }
    public static boolean canUseNotes(Context context) {
        boolean hasEnoughCoins = NetworkUtils.isLoggedIn(context) || hasEnoughCoins(-1);
        return hasEnoughCoins;
    }
}
