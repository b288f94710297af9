/*
 * The speech-to-text languages LanguageEngine.prepare keeps in LanguagePrefs, as {names, codes}
 * (codes such as ja-JP, what speech.SpeechToText sends), or null when there is no usable list.
 */
package io.github.renmezo.easynews.utils.google_language;

import android.content.Context;

import io.github.renmezo.easynews.preferences.LanguagePrefs;

import java.util.ArrayList;

public class Speech2TextUtils {

    public static ArrayList<String>[] listSupportedLanguages(Context context) {
        return GoogleLanguageUtils.namesAndCodes(LanguagePrefs.getSupportSpeechToTextLanguagesJson(context));
    }
}
