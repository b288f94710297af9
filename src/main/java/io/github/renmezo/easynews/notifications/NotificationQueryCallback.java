/*
 * Handles the existence check for one notification, started by NewNotificationsListener. If no row
 * with the notification's id exists, it writes the notification into ContentValues and inserts it,
 * and NotificationInsertCallback continues from there. If the row exists, it just reloads the
 * list.
 */
package io.github.renmezo.easynews.notifications;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import io.github.renmezo.easynews.resolver.DatabaseCallback;
import io.github.renmezo.easynews.resolver.DatabaseHelper;
import io.github.renmezo.easynews.data.contracts.NotificationsContract;
import io.github.renmezo.easynews.utils.notification.Notification;

import java.util.ArrayList;

class NotificationQueryCallback implements DatabaseCallback<Cursor> {;

    final NewNotificationsListener listener;
    final Notification notification;
    /**
     * 1-based position of this notification in the listener's sorted batch.
     */
    final int index;
    final ArrayList list;

    NotificationQueryCallback(NewNotificationsListener listener,
                              Notification notification, int count, ArrayList list) {
        this.listener = listener;
        this.notification = notification;
        this.index = count;
        this.list = list;
    }

    @Override
    public void onSuccess(Cursor result) {
        // An empty result means the id is new; a row that is already present is never rewritten.
        if (result.getCount() == 0){
            ContentValues cv = new ContentValues();
            notification.writeToProvider(cv);
            DatabaseHelper.insertRecord(listener.fragment.context,
                    NotificationsContract.CONTENT_URI, cv, new NotificationInsertCallback(this));
        } else {
            // Each stored notification triggers its own reload, as each inserted one does through
            // the insert callback, so a batch of n items reloads the list once per item that is
            // found or inserted.
            listener.fragment.loadNotifications();
        }
    }

    @Override
    public void onError(String error) {
        Log.d("database error", error);
    }
}
