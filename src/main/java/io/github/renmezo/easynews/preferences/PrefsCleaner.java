/*
 * Wipes the "CHANNEL", "PODCAST" and "SESSION" files and the account file that NetworkUtils uses,
 * while "PLAYER" and "TEXT_2_SPEECH" settings survive.
 */
package io.github.renmezo.easynews.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsCleaner {

    public static void clearAll(Context context) {
        context.getSharedPreferences("CHANNEL", Context.MODE_PRIVATE).edit().clear().apply();
        context.getSharedPreferences("PODCAST", Context.MODE_PRIVATE).edit().clear().apply();

        // Same file name as in NetworkUtils, so the flags, tokens and stored account are all
        // cleared here.
        SharedPreferences preferences = context.getSharedPreferences("3vMR4xBZPJGvbJ", Context.MODE_PRIVATE);
        preferences.edit().clear().apply();

        preferences = context.getSharedPreferences("SESSION", Context.MODE_PRIVATE);
        preferences.edit().clear().apply();
    }

}
