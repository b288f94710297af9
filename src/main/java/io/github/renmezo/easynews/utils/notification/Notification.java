/*
 * One notification from the app's server (notification_id, title, content, date in seconds, type),
 * as NotificationAPIUtils reads it and as it is kept in the local notifications table.
 */
package io.github.renmezo.easynews.utils.notification;

import android.content.ContentValues;
import android.database.Cursor;

import io.github.renmezo.easynews.data.contracts.NotificationsContract;

public class Notification {
    private final String notification_id;
    private final String title;
    private final String content;
    /**
     * Seconds, as the server sends it; GetNewNotifications compares it with the local last check
     * time and keeps the largest.
     */
    private final long date;
    private final String type;

    public Notification(String notification_id, String title, String content, long date, String type) {
        this.notification_id = notification_id;
        this.title = title;
        this.content = content;
        this.date = date;
        this.type = type;
    }

    /**
     * Reads the row at the cursor's current position, so the caller must move the cursor there
     * first. A column missing from the cursor makes getColumnIndexOrThrow throw
     * IllegalArgumentException rather than return -1. The id comes from _ID, the column
     * writeToProvider fills, so a stored notification reads back unchanged.
     */
    public static Notification getNotification(Cursor cursor) {
        return new Notification(
                cursor.getString(cursor.getColumnIndexOrThrow(NotificationsContract._ID)),
                cursor.getString(cursor.getColumnIndexOrThrow(NotificationsContract.TITLE)),
                cursor.getString(cursor.getColumnIndexOrThrow(NotificationsContract.CONTENT)),
                cursor.getLong(cursor.getColumnIndexOrThrow(NotificationsContract.DATE)),
                cursor.getString(cursor.getColumnIndexOrThrow(NotificationsContract.TYPE)));
    }

    /**
     * Puts each of the five fields under its table column into the caller's values, replacing any
     * earlier value under those keys; the caller does the insert.
     */
    public void writeToProvider(ContentValues values) {
        values.put(NotificationsContract._ID, notification_id);
        values.put(NotificationsContract.TITLE, title);
        values.put(NotificationsContract.CONTENT, content);
        values.put(NotificationsContract.DATE, date);
        values.put(NotificationsContract.TYPE, type);
    }

    public String getNotification_id() {
        return notification_id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public long getDate() {
        return date;
    }
}
