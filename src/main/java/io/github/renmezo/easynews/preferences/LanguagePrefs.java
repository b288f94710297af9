/*
 * Holds language and speech settings in the GOOGLE_LANGUAGE preferences file. These are the
 * translation target language, the device language code and a detect-language label. They also
 * include cached lists of translation languages, speech-to-text languages and text-to-speech
 * voices, each with a stored time, plus the speech-to-text source and target codes. Every getter
 * reads one key with a fixed default, and every setter overwrites one key with apply. The cached
 * lists are kept as raw strings, so no JSON is parsed or checked here.
 */
package io.github.renmezo.easynews.preferences;

import android.content.Context;
import android.content.SharedPreferences;

//-------[ LANGUAGE ]------------------------------------------------------------------------------
public class LanguagePrefs {

    /**
     * Every accessor shares this file name, so changing it would make all previously stored
     * language settings unreadable through this class.
     */
    private static final String PREF_NAME_GOOGLE_LANGUAGE = "GOOGLE_LANGUAGE";
    private static final String TRANSLATE_TO_LANGUAGE_CODE = "TRANSLATE_TO_LANGUAGE_CODE";
    private static final String DEVICE_LANG_CODE = "DEVICE_LANG_CODE";
    private static final String DETECT_LANGUAGE_TRANSLATION = "DETECT_LANGUAGE_TRANSLATION";
    /**
     * Each cached list key has a matching time key. The two are written by separate setters, so a
     * list and its time are updated independently.
     */
    private static final String SUPPORT_TRANSLATION_LANGUAGES_JSON = "SUPPORT_TRANSLATION_LANGUAGES_JSON";
    private static final String LAST_UPDATE_TRANSLATION_LANGUAGE_LIST_EPOCH_TIME = "LAST_UPDATE_TRANSLATION_LANGUAGE_LIST_EPOCH_TIME";
    private static final String SUPPORT_SPEECH_TO_TEXT_LANGUAGES_JSON = "SUPPORT_SPEECH_TO_TEXT_LANGUAGES_JSON";
    private static final String LAST_UPDATE_SPEECH_TO_TEXT_LANGUAGES_EPOCH_TIME = "LAST_UPDATE_SPEECH_TO_TEXT_LANGUAGES_EPOCH_TIME";
    private static final String SPEECH_TO_TEXT_FROM_LANG_CODE = "SPEECH_TO_TEXT_FROM_LANG_CODE";
    private static final String SPEECH_TO_TEXT_TO_LANG_CODE = "SPEECH_TO_TEXT_TO_LANG_CODE";

    private static final String SUPPORT_TEXT_TO_SPEECH_VOICES_JSON = "SUPPORT_TEXT_TO_SPEECH_VOICES_JSON";
    private static final String LAST_UPDATE_TEXT_TO_SPEECH_VOICES_LIST_EPOCH_TIME = "LAST_UPDATE_TEXT_TO_SPEECH_VOICES_LIST_EPOCH_TIME";
    // -------------------- TRANSLATE LANGUAGE --------------------
    public static String getTranslateToLanguageCode(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME_GOOGLE_LANGUAGE, Context.MODE_PRIVATE);
        // Falls back to "en" when no target language has been stored.
        return sp.getString(TRANSLATE_TO_LANGUAGE_CODE, "en");
    }
    public static void setTranslateToLanguageCode(Context context, String value) {
        SharedPreferences global = context.getSharedPreferences(PREF_NAME_GOOGLE_LANGUAGE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = global.edit();
        editor.putString(TRANSLATE_TO_LANGUAGE_CODE, value);
        // Stores the value exactly as given, with no check that it is a known language code.
        editor.apply();
    }

    //--- DEVICE LANGUAGE ---
    public static String getDeviceLangCode(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME_GOOGLE_LANGUAGE, Context.MODE_PRIVATE);
        // Returns an empty string until setDeviceLangCode runs.
        return sp.getString(DEVICE_LANG_CODE, "");
    }
    public static void setDeviceLangCode(Context context, String value) {
        SharedPreferences global = context.getSharedPreferences(PREF_NAME_GOOGLE_LANGUAGE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = global.edit();
        editor.putString(DEVICE_LANG_CODE, value);
        editor.apply();
    }

    //--- DETECT LANGUAGE TRANSLATION ---
    public static String getDetectLanguageTranslation(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME_GOOGLE_LANGUAGE, Context.MODE_PRIVATE);
        // Returns the literal text detect language until a value is stored.
        return sp.getString(DETECT_LANGUAGE_TRANSLATION, "detect language");
    }
    public static void setDetectLanguageTranslation(Context context, String value) {
        SharedPreferences global = context.getSharedPreferences(PREF_NAME_GOOGLE_LANGUAGE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = global.edit();
        editor.putString(DETECT_LANGUAGE_TRANSLATION, value);
        editor.apply();
    }

    //--- SUPPORT TRANSLATION LANGUAGES JSON ---
    public static String getSupportTranslationLanguagesJson(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME_GOOGLE_LANGUAGE, Context.MODE_PRIVATE);
        // Returns an empty string until a list is cached; after that, the text comes back exactly
        // as stored.
        return sp.getString(SUPPORT_TRANSLATION_LANGUAGES_JSON, "");
    }
    public static void setSupportTranslationLanguagesJson(Context context, String value) {
        SharedPreferences global = context.getSharedPreferences(PREF_NAME_GOOGLE_LANGUAGE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = global.edit();
        editor.putString(SUPPORT_TRANSLATION_LANGUAGES_JSON, value);
        // Replaces the whole cached list, so callers must pass the complete text each time.
        editor.apply();
    }

    //--- LAST UPDATE TRANSLATION LANGUAGE LIST TIME ---
    public static Long getLastUpdateTranslationLanguageListTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME_GOOGLE_LANGUAGE, Context.MODE_PRIVATE);
        // Returns 0 until a time is stored, boxed into a Long that is never null.
        return sp.getLong(LAST_UPDATE_TRANSLATION_LANGUAGE_LIST_EPOCH_TIME, 0);
    }
    /**
     * The Long argument is unboxed for putLong, so passing null throws NullPointerException. The
     * other Long setters in this class behave the same way.
     */
    public static void setLastUpdateTranslationLanguageListTime(Context context, Long value) {
        SharedPreferences global = context.getSharedPreferences(PREF_NAME_GOOGLE_LANGUAGE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = global.edit();
        editor.putLong(LAST_UPDATE_TRANSLATION_LANGUAGE_LIST_EPOCH_TIME, value);
        editor.apply();
    }
    // -------------------- SPEECH TO TEXT LANGUAGES --------------------
    public static String getSpeechToTextFromLangCode(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME_GOOGLE_LANGUAGE, Context.MODE_PRIVATE);
        // The speech-to-text source and target codes are separate keys, and both default to an
        // empty string.
        return sp.getString(SPEECH_TO_TEXT_FROM_LANG_CODE, "");
    }
    public static void setSpeechToTextFromLangCode(Context context, String value) {
        SharedPreferences global = context.getSharedPreferences(PREF_NAME_GOOGLE_LANGUAGE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = global.edit();
        editor.putString(SPEECH_TO_TEXT_FROM_LANG_CODE, value);
        editor.apply();
    }
    public static String getSpeechToTextToLangCode(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME_GOOGLE_LANGUAGE, Context.MODE_PRIVATE);
        return sp.getString(SPEECH_TO_TEXT_TO_LANG_CODE, "");
    }
    public static void setSpeechToTextToLangCode(Context context, String value) {
        SharedPreferences global = context.getSharedPreferences(PREF_NAME_GOOGLE_LANGUAGE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = global.edit();
        editor.putString(SPEECH_TO_TEXT_TO_LANG_CODE, value);
        editor.apply();
    }
    public static String getSupportSpeechToTextLanguagesJson(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME_GOOGLE_LANGUAGE, Context.MODE_PRIVATE);
        // Defaults to an empty string when nothing has been cached.
        return sp.getString(SUPPORT_SPEECH_TO_TEXT_LANGUAGES_JSON, "");
    }
    public static void setSupportSpeechToTextLanguagesJson(Context context, String value) {
        SharedPreferences global = context.getSharedPreferences(PREF_NAME_GOOGLE_LANGUAGE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = global.edit();
        editor.putString(SUPPORT_SPEECH_TO_TEXT_LANGUAGES_JSON, value);
        editor.apply();
    }

    public static Long getLastUpdateSpeechToTextLanguagesTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME_GOOGLE_LANGUAGE, Context.MODE_PRIVATE);
        // Like the translation list time, returns 0 until a time is stored.
        return sp.getLong(LAST_UPDATE_SPEECH_TO_TEXT_LANGUAGES_EPOCH_TIME, 0);
    }
    public static void setLastUpdateSpeechToTextLanguagesTime(Context context, Long value) {
        SharedPreferences global = context.getSharedPreferences(PREF_NAME_GOOGLE_LANGUAGE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = global.edit();
        editor.putLong(LAST_UPDATE_SPEECH_TO_TEXT_LANGUAGES_EPOCH_TIME, value);
        editor.apply();
    }

    // -------------------- TEXT TO SPEECH VOICES ------------------------
    public static String getSupportTextToSpeechVoicesJson(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME_GOOGLE_LANGUAGE, Context.MODE_PRIVATE);
        // Returns an empty string until the voice list has been cached.
        return sp.getString(SUPPORT_TEXT_TO_SPEECH_VOICES_JSON, "");
    }
    public static void setSupportTextToSpeechVoicesJson(Context context, String value) {
        SharedPreferences global = context.getSharedPreferences(PREF_NAME_GOOGLE_LANGUAGE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = global.edit();
        editor.putString(SUPPORT_TEXT_TO_SPEECH_VOICES_JSON, value);
        editor.apply();
    }
    public static Long getLastUpdateTextToSpeechVoicesListTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME_GOOGLE_LANGUAGE, Context.MODE_PRIVATE);
        // Returns 0 until a time is stored. Because the setter uses apply, a read right after a
        // set sees the new value even before it reaches disk.
        return sp.getLong(LAST_UPDATE_TEXT_TO_SPEECH_VOICES_LIST_EPOCH_TIME, 0);
    }
    public static void setLastUpdateTextToSpeechVoicesListTime(Context context, Long value) {
        SharedPreferences global = context.getSharedPreferences(PREF_NAME_GOOGLE_LANGUAGE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = global.edit();
        editor.putLong(LAST_UPDATE_TEXT_TO_SPEECH_VOICES_LIST_EPOCH_TIME, value);
        editor.apply();
    }
}
