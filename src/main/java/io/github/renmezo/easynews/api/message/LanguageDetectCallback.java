/*
 * Delivers a detected language as both code and name, or onCancel, which carries no message.
 */
package io.github.renmezo.easynews.api.message;

public interface LanguageDetectCallback {
    void onResult(String languageCode, String languageName);
    void onCancel();
}
