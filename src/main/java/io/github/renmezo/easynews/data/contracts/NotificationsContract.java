/*
 * The address of the local notifications table. Its provider and columns come with the
 * notifications screen.
 */
package io.github.renmezo.easynews.data.contracts;

import android.net.Uri;

public class NotificationsContract {
    public static final String AUTHORITY = "io.github.renmezo.easynews.notifications";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/notifications");
}
