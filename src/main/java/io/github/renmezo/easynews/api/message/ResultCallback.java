/*
 * Delivers one result string through onResult, or a failure message through onError.
 */
package io.github.renmezo.easynews.api.message;

public interface ResultCallback {
    void onResult(String result);
    void onError(String message);
}
