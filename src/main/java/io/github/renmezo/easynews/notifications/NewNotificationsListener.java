/*
 * Handles the outcome of a network fetch of notifications for NotificationListFragment. On error
 * it stops the refresh spinner, shows the message and falls back to the stored list. On success
 * with items it notifies MainActivity, orders the items by date and starts one database lookup per
 * notification id. Each lookup is handled by a NotificationQueryCallback, which inserts rows that
 * are missing and then reloads the list.
 */
package io.github.renmezo.easynews.notifications;

import android.widget.Toast;

import io.github.renmezo.easynews.data.contracts.NotificationsContract;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.resolver.DatabaseHelper;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;
import io.github.renmezo.easynews.utils.notification.Notification;
import io.github.renmezo.easynews.utils.notification.NotificationAPIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

class NewNotificationsListener implements NotificationAPIUtils.OnNewNotificationsGot {
    /**
     * Shared down the callback chain: the query and insert callbacks reach the fragment's context
     * and reload method through this field.
     */
    final NotificationListFragment fragment;

    NewNotificationsListener(NotificationListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void err(String error) {
        // The spinner is turned off before anything else, so it stops on both outcomes.
        fragment.swipeRefreshLayout.setRefreshing(false);
        UiUtils.showToast(error, Toast.LENGTH_SHORT);
        // also load db
        fragment.loadNotifications();
    }

    @Override
    public void suc(ArrayList<Notification> networkNotifications) {
        fragment.swipeRefreshLayout.setRefreshing(false);
        if (networkNotifications.size() > 0){
            ((MainActivity) Objects.requireNonNull(fragment.getActivity())).onNotificationsReceived();
            // Orders by date, earliest first, before the lookups are started.
            Collections.sort(networkNotifications,
                    (o1, o2) -> (int)(o1.getDate()- o2.getDate()));
            // count always equals i + 1 and is passed as a 1-based position, so three items give
            // callbacks 1, 2 and 3.
            for (int i = 0, count =0; i < networkNotifications.size(); i++){
                Notification notification = networkNotifications.get(i);
                count++;
                // Looks up the notification id in the _id column; an empty cursor in the callback
                // means the notification is not stored yet.
                String[] selectionArgs = new String[]{notification.getNotification_id()};
                DatabaseHelper.queryRecords(fragment.context, NotificationsContract.CONTENT_URI,
                        null, "_id=?", selectionArgs,
                        null, new NotificationQueryCallback(this, notification, count,
                                networkNotifications));
            }
        } else {
            // in this case we just load from the db
            fragment.loadNotifications();
        }
    }
}
