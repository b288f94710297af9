/*
 * Reports an auth step's end: onComplete on success, or onError with a message.
 */
package io.github.renmezo.easynews.api.message;

public interface AuthCallback {
    void onComplete();
    void onError(String message);
}
