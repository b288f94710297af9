/*
 * Reads and writes player settings in the private "PLAYER" shared preferences file, with one
 * getter and one setter per key. Every call opens the file by name, so readers and writers share
 * state only through that file and nothing is cached here. A getter returns a fixed default for a
 * key that was never written, and each setter commits through its own editor with apply.
 */
package io.github.renmezo.easynews.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class PlayerChecks {

    /**
     * Defaults to false, so the sleep timer counts as off until setSleepTimerEnabled(true) has
     * been called.
     */
    public static boolean isSleepTimerEnabled(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("PLAYER", Context.MODE_PRIVATE);
        return preferences.getBoolean("PLAYER_ENABLE_SLEEP_TIMER", false);
    }

    /**
     * Returns 2 when no model has been stored; whatever int setModel wrote comes back unchecked.
     */
    public static int getModel(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("PLAYER", Context.MODE_PRIVATE);
        return preferences.getInt("PLAYER_MODEL", 2);
    }

    /**
     * Returns 1000 until setSkip stores a value; no range is enforced on read or on write.
     */
    public static int getSkip(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("PLAYER", Context.MODE_PRIVATE);
        return preferences.getInt("PLAYER_SKIP", 1000);
    }

    /**
     * The duration and its enabled flag are separate keys, so this returns 1 even while
     * isSleepTimerEnabled is false.
     */
    public static int getSleepTimer(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("PLAYER", Context.MODE_PRIVATE);
        return preferences.getInt("PLAYER_SLEEP_TIMER", 1);
    }

    /**
     * Stored as a float; an unset speed reads as 1.0.
     */
    public static float getSpeed(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("PLAYER", Context.MODE_PRIVATE);
        return preferences.getFloat("PLAYER_SPEED", 1f);
    }

    public static boolean isVisualization(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("PLAYER", Context.MODE_PRIVATE);
        return preferences.getBoolean("PLAYER_VISUALIZATION",false);
    }

    public static void setSleepTimerEnabled(Context context, boolean flag) {
        SharedPreferences preferences = context.getSharedPreferences("PLAYER", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("PLAYER_ENABLE_SLEEP_TIMER", flag);
        // apply updates the in-memory copy at once and writes to disk in the background, so a
        // getter called right after sees the new value, but a failed disk write is not reported.
        editor.apply();
    }

    public static void setModel(Context context, int model) {
        SharedPreferences preferences = context.getSharedPreferences("PLAYER", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("PLAYER_MODEL", model);
        editor.apply();
    }

    public static void setSkip(Context context, int skip) {
        SharedPreferences preferences = context.getSharedPreferences("PLAYER", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("PLAYER_SKIP", skip);
        editor.apply();
    }

    /**
     * Leaves the enabled flag alone, so callers that want a running timer set both.
     */
    public static void setSleepTimer(Context context, int sleepTimer) {
        SharedPreferences preferences = context.getSharedPreferences("PLAYER", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("PLAYER_SLEEP_TIMER", sleepTimer);
        editor.apply();
    }

    public static void setSpeed(Context context, float speed) {
        SharedPreferences preferences = context.getSharedPreferences("PLAYER", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat("PLAYER_SPEED", speed);
        editor.apply();
    }

    public static void setVisualization(Context context, boolean flag) {
        SharedPreferences preferences = context.getSharedPreferences("PLAYER", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("PLAYER_VISUALIZATION", flag);
        editor.apply();
    }

}
