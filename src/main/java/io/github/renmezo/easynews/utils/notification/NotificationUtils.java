/*
 * Local notification store helpers. deleteLocalNotifications empties the notifications table, so
 * that the next account starts with its own notifications (called on login and logout).
 */
package io.github.renmezo.easynews.utils.notification;

import android.content.Context;

import io.github.renmezo.easynews.data.contracts.NotificationsContract;
import io.github.renmezo.easynews.resolver.DatabaseHelper;

public class NotificationUtils {
    public static void deleteLocalNotifications(Context context) {
        DatabaseHelper.deleteRecords(context, NotificationsContract.CONTENT_URI, null, null, null);
    }
}
