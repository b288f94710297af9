/*
 * Shows one row per channel name, with the logo and name filled in only after ChannelLoader
 * delivers the channel through a callback. Each bind first puts the placeholder into the logo. The
 * callback then sets the real logo when the channel has one, the name, and a tap on the logo that
 * opens ChannelDetailActivity. Names are appended by addChannels, which then calls
 * notifyDataSetChanged() for the whole list.
 */
package io.github.renmezo.easynews.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.hdodenhof.circleimageview.CircleImageView;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.f.feed.Channel;
import io.github.renmezo.easynews.f.feed.channel.ChannelLoader;
import io.github.renmezo.easynews.ui.activity.ChannelDetailActivity;

import java.util.ArrayList;
import java.util.Collections;

public class MyChannelAdapter extends RecyclerView.Adapter<MyChannelAdapter.ChannelViewHolder> {
    /**
     * Channel names in display order; the name is what ChannelLoader is asked for and what the
     * detail screen receives.
     */
    private ArrayList<String> channelNames = new ArrayList<>();
    private Context context;

    public MyChannelAdapter(Context context) {
        this.context = context;
    }

    class ChannelViewHolder extends RecyclerView.ViewHolder {
        final View itemView;
        final CircleImageView logoView;
        final TextView nameView;

        ChannelViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.logoView = (CircleImageView) itemView.findViewById(R.id.channel_logo);
            this.nameView = (TextView) itemView.findViewById(R.id.channel_name);
        }
    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_my_channel, parent, false);

        return new ChannelViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ChannelViewHolder holder, int position) {
        final String channelName = channelNames.get(position);
        holder.itemView.setTag(channelName);

        // Placeholder first, so a reused row does not keep the previous channel's logo while this
        // channel loads.
        RequestCreator loadingInstance = Picasso.get().load(R.drawable.placeholder);
        loadingInstance.fit();
        loadingInstance.centerCrop();
        loadingInstance.into(holder.logoView);

        ChannelLoader.requestChannel(context, channelName, new ChannelLoader.ChannelCallback() {
            @Override
            public void onChannelLoaded(Channel channel) {
                if (!channelName.equals(holder.itemView.getTag())) {
                    return;
                }
                // Without a logo the placeholder set above stays in place.
                if (channel.hasLogo()) {
                    RequestCreator logoInstance = Picasso.get().load(channel.getLogoUrl());
                    logoInstance.placeholder(R.drawable.placeholder);
                    logoInstance.fit();
                    logoInstance.centerCrop();
                    logoInstance.into(holder.logoView);
                }

                holder.nameView.setText(channel.getTitle());

                holder.logoView.setOnClickListener(view -> {
                    Intent detailIntent = new Intent(context, ChannelDetailActivity.class);
                    // The extra carries the name this row was built from, not an id read from the
                    // loaded channel.
                    detailIntent.putExtra("channel_id", channelName);
                    context.startActivity(detailIntent);
                });
            }
        });
    }

    @Override
    public int getItemCount() {
        return channelNames.size();
    }

    /**
     * Appends the names in array order, duplicates included; notifyDataSetChanged() is called even
     * for an empty array.
     */
    public void addChannels(String[] newChannelNames) {
        Collections.addAll(channelNames, newChannelNames);

        notifyDataSetChanged();
    }

    /**
     * Returns the live list; changes made through it are not announced to the RecyclerView.
     */
    public ArrayList<String> getChannelNames() {
        return channelNames;
    }
}
