/*
 * The speech-to-text languages LanguageEngine.prepare keeps in LanguagePrefs, as {names, codes}
 * (codes such as ja-JP, what speech.SpeechToText sends), or null when there is no usable list.
 */
package io.github.renmezo.easynews.utils.google_language;

import android.content.Context;

import io.github.renmezo.easynews.preferences.LanguagePrefs;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Speech2TextUtils {

    public static ArrayList<String>[] listSupportedLanguages(Context context) {
        try {
            JSONArray languages = new JSONArray(LanguagePrefs.getSupportSpeechToTextLanguagesJson(context));
            if (languages.length() == 0) {
                return null;
            }
            ArrayList<String> names = new ArrayList<>();
            ArrayList<String> codes = new ArrayList<>();
            for (int i = 0; i < languages.length(); i++) {
                JSONObject language = languages.getJSONObject(i);
                names.add(language.getString("name"));
                codes.add(language.getString("code"));
            }
            @SuppressWarnings("unchecked")
            ArrayList<String>[] lists = new ArrayList[]{names, codes};
            return lists;
        } catch (JSONException e) {
            return null;
        }
    }
}
