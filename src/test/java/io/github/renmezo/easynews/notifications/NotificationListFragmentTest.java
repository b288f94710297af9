package io.github.renmezo.easynews.notifications;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.account.Pages;
import io.github.renmezo.easynews.preferences.LastSeenPrefs;
import io.github.renmezo.easynews.server.EasyNewsServer;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;
import io.github.renmezo.easynews.utils.notification.NotificationAPIUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class NotificationListFragmentTest {
    private static EasyNewsServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = EasyNewsServer.startLocal();
        System.setProperty("easynews.server", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("easynews.server");
        server.stop();
    }

    private static int unread(MainActivity activity) throws InterruptedException {
        AtomicInteger count = new AtomicInteger(-1);
        NotificationAPIUtils.GetNewNotificationNum(activity, new NotificationAPIUtils.OnNewNotificationNumGot() {
            @Override public void suc(int n) { count.set(n); }
            @Override public void err(String error) { }
        });
        Pages.await(() -> count.get() >= 0);
        return count.get();
    }

    private static String titleAt(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return ((TextView) list.getChildAt(position).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void listsTheServersNotificationsNewestFirstAndCountsTheUnreadOnes() throws Exception {
        NotificationListFragment page = new NotificationListFragment();
        MainActivity activity = Pages.show(page);
        RecyclerView list = page.getView().findViewById(R.id.recyclerview);
        Pages.await(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("お知らせ", titleAt(list, 0));
        assertEquals(1735603200L, LastSeenPrefs.getLocalLastCheckTime(activity));
        assertEquals(0, unread(activity));

        // shown again, with every notification already stored
        NotificationListFragment again = new NotificationListFragment();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content, again).commitNow();
        RecyclerView list2 = again.getView().findViewById(R.id.recyclerview);
        Pages.await(() -> list2.getAdapter().getItemCount() == 3);

        JsonObject n = new JsonObject();
        n.addProperty("notification_id", "n99");
        n.addProperty("title", "新しいチャンネル");
        n.addProperty("content", "NHK やさしいことばニュース");
        n.addProperty("date", 1736000000L);
        n.addProperty("type", "channel");
        server.db.notifications.add(n);
        assertEquals(1, unread(activity));
        again.onResume();
        Pages.await(() -> list2.getAdapter().getItemCount() == 4);
        assertEquals("新しいチャンネル", titleAt(list2, 0));
        assertEquals(0, unread(activity));
    }
}
