/*
 * Keeps two int counters, one for furigana and one for translation, in one private preferences
 * file, each with a plain getter and setter.
 */
package io.github.renmezo.easynews.preferences;

import android.content.Context;
import android.content.SharedPreferences;

//-------[ USAGE COUNT ]---------------------------------------------------------------------------
public class UsageCountPrefs {
    private static final String PREF_NAME_USAGE_COUNT = "DtKobKqqhwpqf9";
    private static final String FURIGANA_COUNT = "FURIGANA_COUNT";
    private static final String TRANSLATION_COUNT = "TRANSLATION_COUNT";

    // --------------------FURIGANA_COUNT --------------------
    public static int getFuriganaCount(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME_USAGE_COUNT, Context.MODE_PRIVATE);
        // Defaults to 0 before any count is written.
        return sp.getInt(FURIGANA_COUNT, 0);
    }

    /**
     * Overwrites rather than adds. To count one use, a caller reads the value, adds one and writes
     * it back, for example 3 becomes 4. The read and the write are separate calls, not one atomic
     * step.
     */
    public static void setFuriganaCount(Context context, int count) {
        SharedPreferences global = context.getSharedPreferences(PREF_NAME_USAGE_COUNT, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = global.edit();
        editor.putInt(FURIGANA_COUNT, count);
        editor.apply();
    }

    // -------------------- TRANSLATION_COUNT --------------------
    public static int getTranslationCount(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME_USAGE_COUNT, Context.MODE_PRIVATE);
        // Uses the same default of 0 and the same overwrite behaviour as the furigana counter.
        return sp.getInt(TRANSLATION_COUNT, 0);
    }

    public static void setTranslationCount(Context context, int count) {
        SharedPreferences global = context.getSharedPreferences(PREF_NAME_USAGE_COUNT, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = global.edit();
        editor.putInt(TRANSLATION_COUNT, count);
        editor.apply();
    }
}
