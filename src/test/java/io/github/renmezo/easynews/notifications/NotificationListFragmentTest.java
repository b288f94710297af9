/*
 * Checks the notification list and the drawer's unread badge in a MainActivity running against the
 * StandIn server. The badge shows the server's unread count and hides once the list has loaded,
 * and loading the list also records a last-check time. A notification added to the server's
 * database afterwards brings the badge back to 1 until the shown list is resumed. badge and
 * titleAt read views directly.
 */
package io.github.renmezo.easynews.notifications;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.StandIn;
import io.github.renmezo.easynews.preferences.LastSeenPrefs;
import io.github.renmezo.easynews.server.EasyNewsServer;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;
import io.github.renmezo.easynews.ui.activity.main.NavHeaderHelper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationListFragmentTest {
    private static EasyNewsServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        StandIn.stop();
    }

    /** The drawer's unread badge: its number, or "" while hidden. */
    private static String badge(MainActivity activity) {
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        TextView count = drawer.getMenu().findItem(R.id.nav_notification).getActionView().findViewById(R.id.messages_count);
        // A hidden badge reads as an empty string whatever text it holds, which is why the waits
        // can check isEmpty.
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
    }

    private static NotificationListFragment showList(MainActivity activity) {
        return StandIn.show(activity, new NotificationListFragment());
    }

    private static String titleAt(RecyclerView list, int position) {
        // A measure with spec 0, which is unspecified, followed by a layout at 1000 by 4000
        // creates the child rows. The position counts children, which match adapter positions
        // while the list is unscrolled.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return ((TextView) list.getChildAt(position).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void listsTheServersNotificationsNewestFirstAndTheBadgeCountsTheUnreadOnes() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIn.await(() -> badge(activity).equals("3"));
        NotificationListFragment page = showList(activity);
        RecyclerView list = page.getView().findViewById(R.id.recyclerview);
        StandIn.await(() -> list.getAdapter().getItemCount() == 3 && badge(activity).isEmpty());
        assertEquals("お知らせ", titleAt(list, 0));
        // Loading the list also records a last-check time.
        assertEquals(1735603200L, LastSeenPrefs.getLocalLastCheckTime(activity));

        // shown again, with every notification already stored
        NotificationListFragment again = showList(activity);
        RecyclerView list2 = again.getView().findViewById(R.id.recyclerview);
        StandIn.await(() -> list2.getAdapter().getItemCount() == 3);

        JsonObject n = new JsonObject();
        n.addProperty("notification_id", "n99");
        n.addProperty("title", "新しいチャンネル");
        n.addProperty("content", "NHK やさしいことばニュース");
        n.addProperty("date", 1736000000L);
        n.addProperty("type", "channel");
        // Added straight into the server database. The badge refresh is then called by hand so
        // that the new unread count is fetched without the screen being reopened.
        server.db.notifications.add(n);
        NavHeaderHelper.refreshNotificationBadge(activity);
        StandIn.await(() -> badge(activity).equals("1"));
        // Calling onResume directly makes the list already on screen load again, which puts the
        // new item first and hides the badge.
        again.onResume();
        StandIn.await(() -> list2.getAdapter().getItemCount() == 4 && badge(activity).isEmpty());
        assertEquals("新しいチャンネル", titleAt(list2, 0));
    }
}
