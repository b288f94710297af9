/*
 * Reports a status operation's end: onComplete on success, or onError with a message.
 */
package io.github.renmezo.easynews.api.message;

public interface StatusCallback {
    void onComplete();
    void onError(String message);
}
