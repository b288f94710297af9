/*
 * Holds one long in the LESSON preferences file: the time lessons were last updated.
 */
package io.github.renmezo.easynews.preferences;

import android.content.Context;
import android.content.SharedPreferences;

//-------[ LESSON ]--------------------------------------------------------------------------------
public class UserLevel {
    private static final String PREF_NAME_LESSON = "LESSON";
    private static final String LESSON_LATEST_UPDATED_TIME = "LESSON_LATEST_UPDATED_TIME";

    // -------------------- LESSON_LATEST_UPDATED_TIME --------------------
    public static long getLessonLatestUpdatedTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME_LESSON, Context.MODE_PRIVATE);
        // Returns -1 until setLessonLatestUpdatedTime has stored a value, so callers can tell that
        // no update time has been recorded yet.
        return sp.getLong(LESSON_LATEST_UPDATED_TIME, -1);
    }

    public static void setLessonLatestUpdatedTime(Context context, long lastUpdated) {
        SharedPreferences global = context.getSharedPreferences(PREF_NAME_LESSON, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = global.edit();
        editor.putLong(LESSON_LATEST_UPDATED_TIME, lastUpdated);
        // Overwrites the stored time, and apply makes it visible to getLessonLatestUpdatedTime at
        // once.
        editor.apply();
    }
}
