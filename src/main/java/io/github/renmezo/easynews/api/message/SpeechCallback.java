/*
 * Delivers a speech result string through onResult, or a failure message through onError.
 */
package io.github.renmezo.easynews.api.message;

public interface SpeechCallback {
    void onResult(String result);
    void onError(String message);
}
