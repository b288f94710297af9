/*
 * The content provider of NotificationsContract, kept in its own SQLite database. Callers address
 * rows by the table URI and a selection with arguments ("_id=?"); a row's id is the server's
 * notification id.
 */
package io.github.renmezo.easynews.data.provider;

import android.content.ContentValues;
import android.net.Uri;

import io.github.renmezo.easynews.data.contracts.NotificationsContract;

public class NotificationsProvider extends TableProvider {
    public NotificationsProvider() {
        super(NotificationsContract.AUTHORITY, NotificationsContract.TABLE_NAME, "notifications.db",
                NotificationsContract.SQL_CREATE);
    }

    @Override
    protected Uri rowUri(Uri uri, long id, ContentValues values) {
        return Uri.withAppendedPath(uri, values.getAsString(NotificationsContract._ID));
    }
}
