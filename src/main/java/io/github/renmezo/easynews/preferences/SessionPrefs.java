/*
 * Stores one long, the login session expiration time, in the private "SESSION" file.
 */
package io.github.renmezo.easynews.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionPrefs {

    public static long getExpirationTime(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("SESSION", Context.MODE_PRIVATE);
        // -1 means nothing has been stored; the key string here must match setExpirationTime's
        // character for character.
        return preferences.getLong("LOGIN_SESSION_EXPIREATION_TIME", -1);
    }

    public static void setExpirationTime(Context context, long time) {
        SharedPreferences preferences = context.getSharedPreferences("SESSION", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("LOGIN_SESSION_EXPIREATION_TIME", time);
        editor.apply();
    }

}
