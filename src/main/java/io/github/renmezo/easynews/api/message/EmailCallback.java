/*
 * Reports an email operation's end: onComplete on success, or onError with a message.
 */
package io.github.renmezo.easynews.api.message;

public interface EmailCallback {
    void onComplete();
    void onError(String message);
}
