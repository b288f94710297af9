/*
 * Shows the notifications page's list: each notification's title, text and date (relative to now),
 * newest first as the page sorts them.
 */
package io.github.renmezo.easynews.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.utils.notification.Notification;

import java.util.ArrayList;

/**
 * Rows are shown in the order the caller gives; the adapter does not sort.
 */
public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationHolder> {
    private final Context context;
    /**
     * The adapter's own list. setNotifications copies into it, so later changes to the caller's
     * list do not reach the rows.
     */
    private final ArrayList<Notification> notifications = new ArrayList<>();

    public NotificationAdapter(Context context) {
        this.context = context;
    }

    /**
     * Clears and refills the list, then redraws every row.
     */
    public void setNotifications(ArrayList<Notification> notifications) {
        this.notifications.clear();
        this.notifications.addAll(notifications);
        notifyDataSetChanged();
    }

    @Override
    public NotificationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_notification, parent, false);
        return new NotificationHolder(itemView);
    }

    @Override
    public void onBindViewHolder(NotificationHolder holder, int position) {
        Notification notification = notifications.get(position);
        holder.title.setText(notification.getTitle());
        holder.content.setText(notification.getContent());
        // getDate is multiplied by 1000L as a long, turning the value into milliseconds before it
        // reaches DateUtils. The long multiply avoids int overflow: 1,700,000,000 × 1000 is far
        // beyond the int range. A minimum resolution of 0 allows spans down to seconds, and
        // FORMAT_ABBREV_RELATIVE gives the short form.
        holder.date.setText(DateUtils.getRelativeTimeSpanString(notification.getDate() * 1000L,
                System.currentTimeMillis(), 0L, DateUtils.FORMAT_ABBREV_RELATIVE));
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    /**
     * Static, so holders keep no reference to the adapter.
     */
    static class NotificationHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView content;
        final TextView date;

        NotificationHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            content = itemView.findViewById(R.id.notification_content);
            date = itemView.findViewById(R.id.notification_date);
        }
    }
}
