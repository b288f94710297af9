/*
 * The app server's notifications. GetNewNotifications fetches the current list (GET /notifications
 * -> {notifications: [{notification_id, title, content, date (s), type}]}) and keeps the newest date
 * as the local last check time; the notifications page keeps those it hasn't stored yet.
 * GetNewNotificationNum counts the ones newer than the last check (GET
 * /notifications/count?after=<LastSeenPrefs time, s> -> {count}), for the drawer's unread badge.
 * An error envelope {type: "error", code} or a network failure reaches err with its text.
 */
package io.github.renmezo.easynews.utils.notification;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.api.message.ApiConfig;
import io.github.renmezo.easynews.api.message.ErrorMessages;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.preferences.LastSeenPrefs;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationAPIUtils {

    public static void GetNewNotifications(Context context, OnNewNotificationsGot listener) {
        String url = ApiConfig.apiBaseUrl + "/notifications";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    try {
                        if (response.has("type") && response.getString("type").equals("error")) {
                            listener.err(ErrorMessages.notificationMessage(response.getInt("code")));
                            return;
                        }
                        JSONArray array = response.getJSONArray("notifications");
                        ArrayList<Notification> notifications = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject o = array.getJSONObject(i);
                            notifications.add(new Notification(o.getString("notification_id"), o.getString("title"),
                                    o.getString("content"), o.getLong("date"), o.optString("type")));
                        }
                        // checked: the newest of them is the local last check time the unread count starts from
                        for (Notification n : notifications) {
                            if (n.getDate() > LastSeenPrefs.getLocalLastCheckTime(context)) {
                                LastSeenPrefs.setLocalLastCheckTime(context, n.getDate());
                            }
                        }
                        listener.suc(notifications);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> listener.err(UiUtils.getString2(R.string.network_unavailable)));
        ELer.getInstance().addToRequestQueue(request);
    }

    public static void GetNewNotificationNum(Context context, OnNewNotificationNumGot listener) {
        String url = ApiConfig.apiBaseUrl + "/notifications/count?after=" + LastSeenPrefs.getLocalLastCheckTime(context);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    try {
                        if (response.has("type") && response.getString("type").equals("error")) {
                            listener.err(ErrorMessages.notificationMessage(response.getInt("code")));
                        } else {
                            listener.suc(response.getInt("count"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> listener.err(UiUtils.getString2(R.string.network_unavailable)));
        ELer.getInstance().addToRequestQueue(request);
    }

    public interface OnNewNotificationsGot {
        void err(String error);

        void suc(ArrayList<Notification> notifications);
    }

    public interface OnNewNotificationNumGot {
        void suc(int count);

        void err(String error);
    }
}
