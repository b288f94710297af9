/*
 * Delivers translated text through onResult, or a failure message through onError.
 */
package io.github.renmezo.easynews.api.message;

public interface TranslateCallback {
    void onResult(String result);
    void onError(String message);
}
