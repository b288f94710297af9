/*
 * Shows stored notifications in a RecyclerView with swipe-to-refresh. Each resume and each swipe
 * starts a network fetch through NewNotificationsListener, and whatever the outcome, the list is
 * rebuilt by loadNotifications. That method reads every row from the notifications provider, sorts
 * newest first and hands the rows to the adapter, or shows the empty image when there are none.
 * The context, the refresh layout and the reload and last-seen methods are package-visible so the
 * callback classes can use them.
 */
package io.github.renmezo.easynews.notifications;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.data.contracts.NotificationsContract;
import io.github.renmezo.easynews.adapter.NotificationAdapter;
import io.github.renmezo.easynews.ads.AdLoader;
import io.github.renmezo.easynews.resolver.DatabaseCallback;
import io.github.renmezo.easynews.resolver.DatabaseHelper;
import io.github.renmezo.easynews.preferences.LastSeenPrefs;
import io.github.renmezo.easynews.utils.notification.Notification;
import io.github.renmezo.easynews.utils.notification.NotificationAPIUtils;

import java.util.ArrayList;
import java.util.Collections;

public class NotificationListFragment extends Fragment {
    private NotificationAdapter adapter;
    private FrameLayout adContainer;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Reused buffer: it is cleared and refilled on every load, and this same list instance is what
     * the adapter receives.
     */
    private ArrayList<Notification> notifications = new ArrayList<>();
    /**
     * Set in onAttach; the callback classes read it for database and preference access.
     */
    Context context;
    private ImageView emptyView;

    public NotificationListFragment() {}

    /**
     * Queries all rows with no selection or sort order, so ordering is done in memory after the
     * cursor is read.
     */
    final void loadNotifications(){
        DatabaseHelper.queryRecords(context, NotificationsContract.CONTENT_URI,
                null, null, null, null, new DatabaseCallback<Cursor>() {
                    @Override
                    public void onSuccess(Cursor result) {
                        notifications.clear();
                        // moveToFirst returns false on an empty cursor, which leaves the list
                        // empty.
                        if (result.moveToFirst()){
                            do {
                                notifications.add(Notification.getNotification(result));
                            } while (result.moveToNext());
                        }
                        // When the list is empty, only the empty image is shown and the adapter is
                        // not given the cleared list.
                        if (notifications.size() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                            Collections.sort(notifications, (o1, o2) ->
                                    Long.compare(o2.getDate(), o1.getDate()));
                            adapter.setNotifications(notifications);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        Log.d("database error", error);
                    }
                });
    }


    private void fetchNewNotifications() {
        // The spinner is turned on here; NewNotificationsListener turns it off on both success and
        // error.
        swipeRefreshLayout.setRefreshing(true);
        NotificationAPIUtils.GetNewNotifications(context, new NewNotificationsListener(this));
    }

    /**
     * Keeps the stored last-check time at the largest date seen: with 500 stored, a date of 300
     * leaves 500, while 700 writes 700.
     */
    final void saveLastSeen(long date) {
        long last = LastSeenPrefs.getLocalLastCheckTime(context);
        if (last < date) {
            LastSeenPrefs.setLocalLastCheckTime(context, date);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetching on every resume refreshes the list whenever the fragment returns to the
        // foreground; it runs after onCreateView, so the views the callbacks touch already exist.
        fetchNewNotifications();
        AdLoader.showBannerAd(context, adContainer);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification_list, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setHasFixedSize(true);

        adapter = new NotificationAdapter(getContext());
        recyclerView.setAdapter(adapter);
        // setup swipe to refresh
        swipeRefreshLayout = view.findViewById(R.id.swiperefresh_layout);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        // A swipe runs the same fetch as onResume.
        swipeRefreshLayout.setOnRefreshListener(this::fetchNewNotifications);
        emptyView = view.findViewById(R.id.list_is_empty);
        adContainer = view.findViewById(R.id.fl_adplaceholder);
        return view;
    }
}
