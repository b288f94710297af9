/*
 * Stores a single new-install flag in the ANALYTICS preferences file.
 */
package io.github.renmezo.easynews.preferences;

import android.content.Context;
import android.content.SharedPreferences;

//-------[ ANALYTICS ]-----------------------------------------------------------------------------
public class AnalyticsPrefs {
    private static final String PREF_NAME_ANALYTICS = "ANALYTICS";
    private static final String NEW_INSTALL = "IS_NEW_INSTALL";

    // -------------------- NEW INSTALL --------------------
    public static boolean isNewInstall(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME_ANALYTICS, Context.MODE_PRIVATE);
        // Reads true until setNewInstall has stored a value, so a fresh install or cleared app
        // data counts as new.
        return sp.getBoolean(NEW_INSTALL, true);
    }

    public static void setNewInstall(Context context, boolean value) {
        SharedPreferences global = context.getSharedPreferences(PREF_NAME_ANALYTICS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = global.edit();
        editor.putBoolean(NEW_INSTALL, value);
        // apply updates the in-memory value at once and writes to disk later, so a following
        // isNewInstall already sees the change.
        editor.apply();
    }

}
