/*
 * Keeps the selected text-to-speech language string in the private "TEXT_2_SPEECH" file.
 */
package io.github.renmezo.easynews.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class Text2SpeechPrefs {

    public static String getSelectedLang(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("TEXT_2_SPEECH", Context.MODE_PRIVATE);
        // An empty string means no language was ever chosen; the value comes back exactly as
        // stored, without validation.
        return preferences.getString("SELECTED_LANG", "");
    }

    public static void setSelectedLang(Context context, String lang) {
        SharedPreferences preferences = context.getSharedPreferences("TEXT_2_SPEECH", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("SELECTED_LANG", lang);
        editor.apply();
    }

}
