/*
 * Holds one long in the NOTIFICATION preferences file: the local last check time.
 */
package io.github.renmezo.easynews.preferences;

import android.content.Context;
import android.content.SharedPreferences;

//-------[ NOTIFICATION ]--------------------------------------------------------------------------
public class LastSeenPrefs {
    private static final String PREF_NAME_NOTIFICATION = "NOTIFICATION";
    private static final String LOCAL_LAST_CHECK_TIME = "LOCAL_LAST_CHECK_TIME";

    // -------------------- LOCAL_LAST_CHECK_TIME --------------------
    public static long getLocalLastCheckTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME_NOTIFICATION, Context.MODE_PRIVATE);
        // Returns -1 until a check time has been stored, so a first run can be told apart from one
        // with a recorded check.
        return sp.getLong(LOCAL_LAST_CHECK_TIME, -1);
    }

    public static void setLocalLastCheckTime(Context context, long lastCheck) {
        SharedPreferences global = context.getSharedPreferences(PREF_NAME_NOTIFICATION, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = global.edit();
        editor.putLong(LOCAL_LAST_CHECK_TIME, lastCheck);
        // Replaces the previous time; because it is written with apply, getLocalLastCheckTime sees
        // it immediately.
        editor.apply();
    }
}
