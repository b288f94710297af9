/*
 * Reads and writes several unrelated values in the GLOBAL preferences file. They are the IPA token
 * sent as a Bearer header, its expiration time, a background time, an interstitial load time, an
 * app-open counter and a rating flag. Each getter returns a fixed default until its setter has
 * run. Each setter overwrites the stored value with apply, which updates memory at once and disk
 * later.
 */
package io.github.renmezo.easynews.preferences;

import android.content.Context;
import android.content.SharedPreferences;

//-------[ GLOBAL ]--------------------------------------------------------------------------------
public class AuthManager {
    private static final String PREF_NAME_GLOBAL = "GLOBAL";
    private static final String IPA_NEKOT = "IPA_NEKOT";
    private static final String API_TOKEN_EXPIREATION_TIME = "API_TOKEN_EXPIREATION_TIME";
    private static final String APP_IN_BACKGROUND_TIME = "APP_IN_BACKGROUND_TIME";
    private static final String INTERSTITIAL_ADS_LOADED_TIME = "INTERSTITIAL_ADS_LOADED_TIME";
    private static final String ELER_APP_OPEN_TIMES = "ELER_APP_OPEN_TIMES";
    private static final String RATE_OR_NOT = "RATE_OR_NOT";

    // -------------------- IPA --------------------
    public static String getIpa(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME_GLOBAL, Context.MODE_PRIVATE);
        // PodcastFetcher places this value after "Bearer " in every request's Authorization
        // header, so whatever is stored here is sent unchanged.
        return sp.getString(IPA_NEKOT, "");
    }

    public static void setIpa(Context context, String value) {
        SharedPreferences global = context.getSharedPreferences(PREF_NAME_GLOBAL, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = global.edit();
        editor.putString(IPA_NEKOT, value);
        // Replaces any earlier token; nothing here checks its format.
        editor.apply();
    }

    // -------------------- API_TOKEN_EXPIREATION_TIME --------------------
    public static long getApiTokenExpirationTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME_GLOBAL, Context.MODE_PRIVATE);
        // Returns -1 until setApiTokenExpirationTime has stored a value.
        return sp.getLong(API_TOKEN_EXPIREATION_TIME, -1);
    }

    public static void setApiTokenExpirationTime(Context context, long time) {
        SharedPreferences global = context.getSharedPreferences(PREF_NAME_GLOBAL, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = global.edit();
        editor.putLong(API_TOKEN_EXPIREATION_TIME, time);
        editor.apply();
    }

    // -------------------- APP_IN_BACKGROUND_TIME --------------------
    public static Long getAppInBackgroundTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME_GLOBAL, Context.MODE_PRIVATE);
        // The long from getLong is boxed into a Long, so this never returns null; it gives -1 when
        // no time has been stored.
        return sp.getLong(APP_IN_BACKGROUND_TIME, -1);
    }
    public static void setAppInBackgroundTime(Context context, long time) {
        SharedPreferences global = context.getSharedPreferences(PREF_NAME_GLOBAL, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = global.edit();
        editor.putLong(APP_IN_BACKGROUND_TIME, time);
        editor.apply();
    }

    // -------------------- INTERSTITIAL_ADS_LOADED_TIME --------------------
    public static Long getInterstitialAdsLoadedTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME_GLOBAL, Context.MODE_PRIVATE);
        // Uses the same boxing and the same -1 default as the background time.
        return sp.getLong(INTERSTITIAL_ADS_LOADED_TIME, -1);
    }
    public static void setInterstitialAdsLoadedTime(Context context, long time) {
        SharedPreferences global = context.getSharedPreferences(PREF_NAME_GLOBAL, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = global.edit();
        editor.putLong(INTERSTITIAL_ADS_LOADED_TIME, time);
        editor.apply();
    }

    // -------------------- ELER_APP_OPEN_TIMES --------------------
    public static int getElerAppOpenTimes(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME_GLOBAL, Context.MODE_PRIVATE);
        // Starts at 0. The setter stores whatever count it is given, so incrementing is left to
        // the caller.
        return sp.getInt(ELER_APP_OPEN_TIMES, 0);
    }
    public static void setElerAppOpenTimes(Context context, int times) {
        SharedPreferences global = context.getSharedPreferences(PREF_NAME_GLOBAL, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = global.edit();
        editor.putInt(ELER_APP_OPEN_TIMES, times);
        editor.apply();
    }

    // -------------------- RATE_OR_NOT --------------------
    public static boolean isRateOrNot(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME_GLOBAL, Context.MODE_PRIVATE);
        // Stays false until setRateOrNot has been called.
        return sp.getBoolean(RATE_OR_NOT, false);
    }
    public static void setRateOrNot(Context context, boolean rate) {
        SharedPreferences global = context.getSharedPreferences(PREF_NAME_GLOBAL, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = global.edit();
        editor.putBoolean(RATE_OR_NOT, rate);
        editor.apply();
    }
}
