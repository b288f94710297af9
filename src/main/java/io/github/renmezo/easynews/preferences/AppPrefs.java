/*
 * Keeps one version string in the APP preferences file, read and written exactly as given.
 */
package io.github.renmezo.easynews.preferences;

import android.content.Context;
import android.content.SharedPreferences;

//-------[ APP ]-----------------------------------------------------------------------------------
public class AppPrefs {
    private static final String PREF_NAME_APP = "APP";
    private static final String VERSION_NUM = "VERSION_NUM";

    // -------------------- VERSION NUM --------------------
    public static String getVersionNum(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME_APP, Context.MODE_PRIVATE);
        // Returns an empty string until setVersionNum has run. Nothing is parsed or compared here,
        // so callers get back exactly what was stored.
        return sp.getString(VERSION_NUM, "");
    }

    public static void setVersionNum(Context context, String value) {
        SharedPreferences global = context.getSharedPreferences(PREF_NAME_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = global.edit();
        editor.putString(VERSION_NUM, value);
        // Overwrites the previous value, which apply writes to disk asynchronously.
        editor.apply();
    }
}
