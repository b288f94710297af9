/*
 * Keeps login state in one private preferences file: four boolean flags, a session id, a refresh
 * token and a UserProfile stored as Gson JSON. The getters and setters each open that file and
 * commit with apply, and the helper methods build on them to clear pairs of flags, blank both
 * tokens or decide whether the user counts as logged in. Each setter uses its own editor, so the
 * two writes inside a clear helper are separate commits, not one atomic change. PrefsCleaner wipes
 * this same file entirely.
 */
package io.github.renmezo.easynews.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import io.github.renmezo.easynews.user.UserProfile;

public class NetworkUtils {

    /**
     * Removes only the stored profile; flags and tokens remain, so isLoggedIn can still return
     * true afterwards.
     */
    public static void removeAccount(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("3vMR4xBZPJGvbJ", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("2GXXHadiYystHq");
        editor.apply();
    }

    /**
     * Clearing the second flag alone does not log the user out: if the fourth flag is still set,
     * isLoggedIn keeps returning true.
     */
    public static void clearFirstAndSecondFlags(Context context) {
        NetworkUtils.setFirstFlag(context, false);
        NetworkUtils.setSecondFlag(context, false);
    }

    public static void clearThirdAndFourthFlags(Context context) {
        NetworkUtils.setThirdFlag(context, false);
        NetworkUtils.setFourthFlag(context, false);
    }

    /**
     * Tokens are blanked by writing empty strings instead of removing the keys, so the getters
     * return "" either way.
     */
    public static void clearTokens(Context context) {
        NetworkUtils.setSessionId(context, "");
        NetworkUtils.setRefreshToken(context, "");
    }

    /**
     * Only the second and fourth flags count; for example second false and fourth true skips the
     * early return and yields true, while the first and third flags are never consulted.
     */
    public static boolean isLoggedIn(Context context) {
        // The flags are read, and the result is true when either of them is set.
        if (!NetworkUtils.isSecondFlag(context) && !NetworkUtils.isFourthFlag(context)) {
            return false;
        }
        return true;
    }


    public static UserProfile getAccount(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("3vMR4xBZPJGvbJ", Context.MODE_PRIVATE);
        // An empty or missing entry makes Gson return null, so this returns null until setAccount
        // has run and again after removeAccount.
        return new Gson().fromJson(preferences.getString("2GXXHadiYystHq", ""), UserProfile.class);
    }

    public static boolean isFirstFlag(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("3vMR4xBZPJGvbJ", Context.MODE_PRIVATE);
        return preferences.getBoolean("sfcQdKLSsUxP8i", false);
    }

    /**
     * Defaults to false, which together with an unset fourth flag makes isLoggedIn false on a
     * fresh install.
     */
    public static boolean isSecondFlag(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("3vMR4xBZPJGvbJ", Context.MODE_PRIVATE);
        return preferences.getBoolean("zVpEQqnEifqZaB", false);
    }

    public static boolean isThirdFlag(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("3vMR4xBZPJGvbJ", Context.MODE_PRIVATE);
        return preferences.getBoolean("1XPLM5XHhCviJd", false);
    }

    public static boolean isFourthFlag(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("3vMR4xBZPJGvbJ", Context.MODE_PRIVATE);
        return preferences.getBoolean("ks6tXGmEgrIgJP", false);
    }

    /**
     * Returns "" both when never set and after clearTokens, so callers cannot tell these apart.
     */
    public static String getRefreshToken(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("3vMR4xBZPJGvbJ", Context.MODE_PRIVATE);
        return preferences.getString("REFRESH_TOKEN", "");
    }

    public static String getSessionId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("3vMR4xBZPJGvbJ", Context.MODE_PRIVATE);
        return preferences.getString("SESSION_ID", "");
    }

    public static void setFirstFlag(Context context, boolean flag) {
        SharedPreferences preferences = context.getSharedPreferences("3vMR4xBZPJGvbJ", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("sfcQdKLSsUxP8i", flag);
        editor.apply();
    }

    public static void setSecondFlag(Context context, boolean flag) {
        SharedPreferences preferences = context.getSharedPreferences("3vMR4xBZPJGvbJ", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("zVpEQqnEifqZaB", flag);
        editor.apply();
    }

    public static void setThirdFlag(Context context, boolean flag) {
        SharedPreferences preferences = context.getSharedPreferences("3vMR4xBZPJGvbJ", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("1XPLM5XHhCviJd", flag);
        editor.apply();
    }

    public static void setFourthFlag(Context context, boolean flag) {
        SharedPreferences preferences = context.getSharedPreferences("3vMR4xBZPJGvbJ", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("ks6tXGmEgrIgJP", flag);
        editor.apply();
    }

    public static void setRefreshToken(Context context, String token) {
        SharedPreferences preferences = context.getSharedPreferences("3vMR4xBZPJGvbJ", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("REFRESH_TOKEN", token);
        editor.apply();
    }

    public static void setSessionId(Context context, String sessionId) {
        SharedPreferences preferences = context.getSharedPreferences("3vMR4xBZPJGvbJ", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("SESSION_ID", sessionId);
        editor.apply();
    }

    /**
     * The whole profile is rewritten as JSON on each call, and getAccount parses it back with the
     * same class.
     */
    public static void setAccount(Context context, UserProfile userProfile) {
        SharedPreferences preferences = context.getSharedPreferences("3vMR4xBZPJGvbJ", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("2GXXHadiYystHq", new Gson().toJson(userProfile));
        editor.apply();
    }

}
