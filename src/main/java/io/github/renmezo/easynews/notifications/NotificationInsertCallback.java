/*
 * Runs after a new notification row is inserted: it records that notification's date as the
 * last-seen time and reloads the list; database errors are only logged.
 */
package io.github.renmezo.easynews.notifications;

import android.net.Uri;
import android.util.Log;

import io.github.renmezo.easynews.resolver.DatabaseCallback;

class NotificationInsertCallback implements DatabaseCallback<Uri> {
    final NotificationQueryCallback queryCallback;

    NotificationInsertCallback(NotificationQueryCallback queryCallback) {
        this.queryCallback = queryCallback;
    }

    @Override
    public void onSuccess(Uri result) {
        // saveLastSeen only moves the stored time forward, so inserts that finish out of order
        // cannot lower it.
        queryCallback.listener.fragment.saveLastSeen(queryCallback.notification.getDate());
        queryCallback.listener.fragment.loadNotifications();
    }

    @Override
    public void onError(String error) {
        Log.d("database error", error);
    }
}
