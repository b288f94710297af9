/*
 * Lists channels by name, each row showing a logo, title, relative update time with lesson count,
 * and a description once ChannelLoader returns the channel. Binding shows the placeholder first,
 * then fills every view and sets a tap that opens ChannelDetailActivity for that channel's id.
 * addChannels appends names and reports only the inserted range through notifyItemRangeInserted.
 */
package io.github.renmezo.easynews.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.f.feed.Channel;
import io.github.renmezo.easynews.f.feed.channel.ChannelLoader;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.ui.activity.ChannelDetailActivity;

import java.util.ArrayList;
import java.util.Collections;

public class ChannelListAdapter extends RecyclerView.Adapter<ChannelListAdapter.ChannelItemViewHolder> {
    private ArrayList<String> channelNames = new ArrayList<>();
    private Context context;

    public ChannelListAdapter(Context context) {
        this.context = context;
    }

    class ChannelItemViewHolder extends RecyclerView.ViewHolder {
        final View itemView;
        final AppCompatImageView imageView;
        final TextView titleView;
        final TextView infoView;
        final TextView descView;

        ChannelItemViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.imageView = (AppCompatImageView) itemView.findViewById(R.id.image);
            this.titleView = (TextView) itemView.findViewById(R.id.title);
            this.infoView = (TextView) itemView.findViewById(R.id.channel_info);
            this.descView = (TextView) itemView.findViewById(R.id.description);
        }
    }

    @Override
    public ChannelItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_channel, parent, false);

        return new ChannelItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ChannelItemViewHolder holder, int position) {
        final String channelName = channelNames.get(position);

        // A reused row shows the placeholder instead of the previous channel's image until this
        // channel arrives.
        RequestCreator loadingInstance = Picasso.get().load(R.drawable.placeholder);
        loadingInstance.fit();
        loadingInstance.centerCrop();
        loadingInstance.into(holder.imageView);

        holder.itemView.setTag(channelName);

        ChannelLoader.requestChannel(context, channelName, new ChannelLoader.ChannelCallback() {
            @Override
            public void onChannelLoaded(Channel channel) {
                if (!channelName.equals(holder.itemView.getTag())) {
                    return;
                }
                // The background colour is set before the logo load, so channels without a logo
                // still show a coloured tile behind the placeholder.
                holder.imageView.setBackgroundColor(context.getResources().getColor(UiUtils.randomKeepColor()));

                // Unlike the lesson image, no placeholder is passed here; the earlier placeholder
                // load covers the wait.
                if (channel.hasLogo()) {
                    RequestCreator logoInstance = Picasso.get().load(channel.getLogoUrl());
                    logoInstance.fit();
                    logoInstance.centerCrop();
                    logoInstance.into(holder.imageView);
                }

                holder.titleView.setText(channel.getTitle());

                // getUpdatedAt is in seconds and is turned into milliseconds for the relative-time
                // formatter.
                CharSequence timePassed = DateUtils.getRelativeTimeSpanString(
                        channel.getUpdateDate() * 1000L,
                        System.currentTimeMillis(),
                        0,
                        DateUtils.FORMAT_ABBREV_RELATIVE);

                // R.string.channel_info takes the relative time and then the lesson count; the
                // result is parsed as HTML.
                String channelInfo = context.getString(
                        R.string.channel_info,
                        timePassed.toString(),
                        channel.getFollowersNum());

                holder.infoView.setText(Html.fromHtml(channelInfo));

                // The description is wrapped in the pod_description string before HTML parsing, so
                // markup in either one is rendered.
                String formattedDesc = context.getString(R.string.pod_description, channel.getDescription());
                holder.descView.setText(Html.fromHtml(formattedDesc));

                holder.itemView.setOnClickListener(view -> {
                    Intent detailIntent = new Intent(context, ChannelDetailActivity.class);
                    // Passes the id from the loaded channel, which may differ from the name used
                    // to request it.
                    detailIntent.putExtra("channel_id", channel.getId());
                    context.startActivity(detailIntent);
                });
            }
        });
    }

    @Override
    public int getItemCount() {
        return channelNames.size();
    }

    public void addChannels(String[] newChannelNames) {
        // Insertion starts at the old size. With 5 names and 3 new ones, the list grows to 8 and
        // notifyItemRangeInserted is called with start 5 and count 3.
        int lastUpdateLength = channelNames.size();
        Collections.addAll(channelNames, newChannelNames);
        notifyItemRangeInserted(lastUpdateLength, newChannelNames.length);
    }

    /**
     * Returns the live list; outside changes are not reported to the RecyclerView.
     */
    public ArrayList<String> getChannelNames() {
        return channelNames;
    }
}
