/*
 * Reports the end of an upload: onComplete on success, or onError with a message.
 */
package io.github.renmezo.easynews.api.message;

public interface UploadCallback {
    void onComplete();
    void onError(String message);
}
