/*
 * Displays a plain list of channels in a RecyclerView and opens ChannelDetailActivity with the
 * channel's id when a row is tapped. Each row shows a logo, a title and an HTML description.
 * onCreateViewHolder inflates item_channel, ChannelViewHolder looks up its views once, and
 * onBindViewHolder fills them from the channel at that position. setChannels replaces the whole
 * list and clear empties it, and each triggers a full refresh.
 */
package io.github.renmezo.easynews.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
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
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.ui.activity.ChannelDetailActivity;

import java.util.ArrayList;

public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder> {

    /**
     * Starts empty, so getItemCount returns 0 before setChannels is called; after that it is the
     * very list object the caller passed in.
     */
    private ArrayList<Channel> channels = new ArrayList<>();
    private Context context;
    public ChannelAdapter(Context context) {
        this.context = context;
    }

    @Override
    public void onBindViewHolder(final ChannelViewHolder h, int pos) {
        // The Channel view holds the channel detail

        Channel channel = channels.get(pos);
        // Render the channel detail
        h.image.setBackgroundColor(context.getResources().getColor(UiUtils.randomKeepColor()));

        // getLogoUrl must be non-null here. With no logo, any pending Picasso load for this
        // recycled view is cancelled so an earlier channel's logo cannot arrive in it later, and
        // the old image is removed.
        if (!channel.getLogoUrl().isEmpty()) {
            RequestCreator creator = Picasso.get().load(channel.getLogoUrl());
            creator.fit();
            creator.centerCrop();
            creator
                    .into(h.image);
        } else {
            Picasso.get().cancelRequest(h.image);
            h.image.setImageDrawable(null);
        }
        h.title.setText(channel.getTitle());

        // The description is inserted into the pod_description template and the whole result is
        // parsed as HTML, so markup in either part is rendered.
        String descriptionStr = context.getString(R.string.pod_description, channel.getDescription());
        h.description.setText(Html.fromHtml(descriptionStr));

        // The listener is replaced on every bind, so it always refers to the channel now shown in
        // this row.
        h.rootView.setOnClickListener(v -> {
            Intent intent = new Intent(context, ChannelDetailActivity.class);
            intent.putExtra("channel_id", channel.getId());
            context.startActivity(intent);
        });

    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_channel,
                parent, false);
        return new ChannelAdapter.ChannelViewHolder(view);
    }

    /**
     * Empties the current list in place; if that list came from setChannels, the caller's list is
     * emptied as well.
     */
    public void clear() {
        this.channels.clear();
        notifyDataSetChanged();
    }

    public void setChannels(ArrayList<Channel> channels) {
        this.channels = channels;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    class ChannelViewHolder extends RecyclerView.ViewHolder {
        private final View rootView;
        private final AppCompatImageView image;
        private final TextView title, channelInfo, description;

        ChannelViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            image = itemView.findViewById(R.id.image);
            title = itemView.findViewById(R.id.title);
            channelInfo = itemView.findViewById(R.id.channel_info);
            channelInfo.setVisibility(View.GONE); //do not display channel information
            description = itemView.findViewById(R.id.description);
        }
    }
}
