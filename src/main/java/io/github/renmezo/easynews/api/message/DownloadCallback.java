/*
 * Reports a download's end: onComplete on success, or onError with a message.
 */
package io.github.renmezo.easynews.api.message;

public interface DownloadCallback {
    void onComplete();
    void onError(String message);
}
