/*
 * The address and columns of the local notifications table (data.provider.NotificationsProvider):
 * one row per notification from the server, _id being its notification_id, date in seconds.
 */
package io.github.renmezo.easynews.data.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

public class NotificationsContract implements BaseColumns {
    public static final String AUTHORITY = "io.github.renmezo.easynews.notifications";
    public static final String TABLE_NAME = "notifications";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

    public static final String TITLE = "title";
    public static final String CONTENT = "content";
    public static final String DATE = "date";
    public static final String TYPE = "type";

    public static final String SQL_CREATE = "CREATE TABLE " + TABLE_NAME + " ("
            + _ID + " TEXT PRIMARY KEY, "
            + TITLE + " TEXT, "
            + CONTENT + " TEXT, "
            + DATE + " INTEGER, "
            + TYPE + " TEXT)";
}
