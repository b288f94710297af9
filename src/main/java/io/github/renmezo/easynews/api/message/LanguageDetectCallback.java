/*
 * Delivers a detected language as both name and code, or onCancel, which carries no message.
 */
package io.github.renmezo.easynews.api.message;

public interface LanguageDetectCallback {
    void onResult(String languageName, String languageCode);
    void onCancel();
}
