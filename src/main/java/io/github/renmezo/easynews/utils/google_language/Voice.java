/*
 * One text-to-speech voice of the list LanguageEngine.loadVoices keeps: its name (e.g.
 * ja-JP-Wavenet-A, what the server synthesizes with), its language code (ja-JP), the translation
 * language it speaks (ja) and that language's name, its type (Wavenet or Standard), its gender
 * (FEMALE or MALE) and the short name shown on its chip.
 */
package io.github.renmezo.easynews.utils.google_language;

import org.json.JSONObject;

public class Voice {
    private final String name;
    private final String languageCode;
    private final String language;
    private final String languageName;
    private final String type;
    private final String gender;
    private final String displayName;

    Voice(JSONObject json) {
        name = json.optString("name");
        languageCode = json.optString("language_code");
        language = json.optString("language");
        languageName = json.optString("language_name");
        type = json.optString("type");
        gender = json.optString("gender");
        displayName = json.optString("display_name");
    }

    public String getName() {
        return name;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    String getLanguage() {
        return language;
    }

    String getLanguageName() {
        return languageName;
    }

    public String getType() {
        return type;
    }

    public String getGender() {
        return gender;
    }

    public String getDisplayName() {
        return displayName;
    }
}
