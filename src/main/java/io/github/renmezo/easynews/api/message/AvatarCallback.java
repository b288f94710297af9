/*
 * Reports an avatar action's end: onComplete, or onCancel, which carries no message.
 */
package io.github.renmezo.easynews.api.message;

public interface AvatarCallback {
    void onComplete();
    void onCancel();
}
