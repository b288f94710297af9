/*
 * Keeps the list of translation languages (names in the device language) cached in LanguagePrefs,
 * with the time it was fetched and the translated "detect language" label. initialize fetches it
 * with GET /language/translate/languages?target=<device language> ->
 * {languages: [{code, name}], detect_language} when the cache is empty or older than a week, then
 * goes on with the text-to-speech voices, which loadVoices keeps the same way (GET
 * /language/tts/voices?target= -> {voices: [{name, language_code, language, language_name, type,
 * gender, display_name}]}), then calls next() on the main thread; also when a fetch fails, so that
 * the caller finds no list. prepare does the same for the speech-to-text languages (GET
 * /language/speech2text/languages?target= -> {languages: [{code, name}]}), then the voices.
 */
package io.github.renmezo.easynews.utils.google_language;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;

import io.github.renmezo.easynews.preferences.LanguagePrefs;

public class LanguageEngine {

    private static final long LIST_MAX_AGE = 7L * 24 * 60 * 60 * 1000;

    public interface LoadCallback {
        void next();
    }

    public static void initialize(Context context, LoadCallback callback) {
        long age = System.currentTimeMillis() - LanguagePrefs.getLastUpdateTranslationLanguageListTime(context);
        if (!LanguagePrefs.getSupportTranslationLanguagesJson(context).isEmpty() && age < LIST_MAX_AGE) {
            loadVoices(context, callback);
            return;
        }
        GoogleLanguageUtils.send(context, Request.Method.GET,
                "/language/translate/languages?target=" + Uri.encode(LanguagePrefs.getDeviceLangCode(context)), null,
                response -> {
                    if (response.has("languages")) {
                        LanguagePrefs.setSupportTranslationLanguagesJson(context, response.optJSONArray("languages").toString());
                        LanguagePrefs.setLastUpdateTranslationLanguageListTime(context, System.currentTimeMillis());
                        if (response.has("detect_language")) {
                            LanguagePrefs.setDetectLanguageTranslation(context, response.optString("detect_language"));
                        }
                    }
                    loadVoices(context, callback);
                }, () -> loadVoices(context, callback));
    }

    public static void loadVoices(Context context, LoadCallback callback) {
        long age = System.currentTimeMillis() - LanguagePrefs.getLastUpdateTextToSpeechVoicesListTime(context);
        if (!LanguagePrefs.getSupportTextToSpeechVoicesJson(context).isEmpty() && age < LIST_MAX_AGE) {
            callback.next();
            return;
        }
        GoogleLanguageUtils.send(context, Request.Method.GET,
                "/language/tts/voices?target=" + Uri.encode(LanguagePrefs.getDeviceLangCode(context)), null,
                response -> {
                    if (response.has("voices")) {
                        LanguagePrefs.setSupportTextToSpeechVoicesJson(context, response.optJSONArray("voices").toString());
                        LanguagePrefs.setLastUpdateTextToSpeechVoicesListTime(context, System.currentTimeMillis());
                    }
                    callback.next();
                }, callback::next);
    }

    public static void prepare(Context context, LoadCallback callback) {
        long age = System.currentTimeMillis() - LanguagePrefs.getLastUpdateSpeechToTextLanguagesTime(context);
        if (Speech2TextUtils.listSupportedLanguages(context) != null && age < LIST_MAX_AGE) {
            loadVoices(context, callback);
            return;
        }
        GoogleLanguageUtils.send(context, Request.Method.GET,
                "/language/speech2text/languages?target=" + Uri.encode(LanguagePrefs.getDeviceLangCode(context)), null,
                response -> {
                    if (response.has("languages")) {
                        LanguagePrefs.setSupportSpeechToTextLanguagesJson(context, response.optJSONArray("languages").toString());
                        LanguagePrefs.setLastUpdateSpeechToTextLanguagesTime(context, System.currentTimeMillis());
                    }
                    loadVoices(context, callback);
                }, () -> loadVoices(context, callback));
    }
}
