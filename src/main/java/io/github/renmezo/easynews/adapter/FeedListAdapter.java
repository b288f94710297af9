/*
 * Shows a feed list in a RecyclerView, one general card per FeedItem, with HTML title and summary,
 * an optional image, a channel info line, media badges and a channel logo. Read state lives in the
 * application-wide readFeedIds set, not in the items. Binding styles text by checking that set,
 * and a tap adds the feed to it, opens FeedDetailActivity and rebinds the row so it shows as read.
 * setFeeds and clearFeeds replace or empty the data and redraw every row. The popup menu offers
 * download and share through FeedHelper.
 */
package io.github.renmezo.easynews.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.feedsheet.ActionMenuDialog;
import io.github.renmezo.easynews.f.feed.FeedHelper;
import io.github.renmezo.easynews.f.feed.FeedItem;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.ui.activity.ChannelDetailActivity;
import io.github.renmezo.easynews.ui.activity.FeedDetailActivity;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;
import io.github.renmezo.easynews.ui.view.RubyWebView;
import io.github.renmezo.easynews.ui.view.ViewBlocker;

import java.util.ArrayList;

public class FeedListAdapter extends RecyclerView.Adapter<FeedListAdapter.FeedViewHolder> {

    private ArrayList<FeedItem> feeds = new ArrayList<>();

    private Context context;

    class FeedViewHolder extends RecyclerView.ViewHolder {
        final View rootView;

        final RubyWebView titleView;
        final ViewBlocker titleBlocker;
        final ImageButton popupMenuButton, hasAudioButton, hasVideoButton;
        final MaterialCardView imageContainer;
        final ImageView imageView;
        final RubyWebView outlineView;
        final ViewBlocker outlineBlocker;
        final ImageView channelLogo;
        final TextView infoView;

        FeedViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            titleView = (RubyWebView) itemView.findViewById(R.id.title);
            titleBlocker = (ViewBlocker) itemView.findViewById(R.id.title_blocker);
            popupMenuButton = (ImageButton) itemView.findViewById(R.id.popup_menu);
            hasAudioButton = ((ImageButton) itemView.findViewById(R.id.has_audio));
            hasVideoButton = ((ImageButton) itemView.findViewById(R.id.has_video));
            imageView = (ImageView) itemView.findViewById(R.id.image);
            imageContainer = (MaterialCardView) itemView.findViewById(R.id.image_container);
            outlineView = (RubyWebView) itemView.findViewById(R.id.outline);
            outlineBlocker = (ViewBlocker) itemView.findViewById(R.id.outline_blocker);
            channelLogo = (ImageView) itemView.findViewById(R.id.channel_logo);
            infoView = (TextView) itemView.findViewById(R.id.info);
        }
    }

    public FeedListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Read keys join the channel id and feed id with an underscore, e.g. channel "c1" and feed
     * "42" give "c1_42". The set belongs to the ELer instance, not this adapter, so marks outlive
     * the adapter.
     */
    private void markAsRead(String channelId, String feedUrl) {
        ELer app = ELer.getInstance();
        app.readFeedIds.add(channelId + "_" + feedUrl);
    }

    private boolean isMarkedAsRead(String channelId, String feedUrl) {
        ELer app = ELer.getInstance();
        return app.readFeedIds.contains(channelId + "_" + feedUrl);
    }

    private void startFeedDetail(FeedItem feedItem) {
        Intent intent = new Intent(context, FeedDetailActivity.class);
        intent.putExtra("feed", feedItem);
        intent.putExtra("is_downloaded_feed", false);
        context.startActivity(intent);
    }

    @Override
    public void onBindViewHolder(final FeedViewHolder holder, int position) {
        final FeedItem feedItem = feeds.get(position);
        // Read state is passed to the styling helper so read feeds render differently; the
        // callback given to loadHtml makes the blocker over the title visible.
        holder.titleView.loadHtml(
                FeedHelper.styleTitleSmall(feedItem.getTitle(), isMarkedAsRead(feedItem.getChannelId(), feedItem.getId())),
                () -> holder.titleBlocker.setVisibility(View.VISIBLE)
        );

        // With no summary, both the web view and its blocker are hidden, so a recycled row does
        // not show a previous feed's summary.
        if (!feedItem.getSummary().isEmpty()) {
            // html
            holder.outlineView.setVisibility(View.VISIBLE);
            holder.outlineView.loadHtml(
                    FeedHelper.styleSummaryPreview(feedItem.getSummary(), isMarkedAsRead(feedItem.getChannelId(), feedItem.getId())),
                    () -> holder.outlineBlocker.setVisibility(View.VISIBLE)
            );
        } else {
            holder.outlineView.setVisibility(View.GONE);
            holder.outlineBlocker.setVisibility(View.GONE);
        }

        // Without an image the whole card container is hidden, not just the picture.
        if (feedItem.hasImage()) {
            holder.imageContainer.setVisibility(View.VISIBLE);
            RequestCreator rb = Picasso.get()
                    .load(feedItem.getImageUrl());
            rb.placeholder(R.drawable.placeholder);
            rb.fit();
            rb.centerCrop();
            rb.into(holder.imageView);

            holder.imageView.setOnClickListener((v) -> {
                UiUtils.showZoomableImageUrl(feedItem.getImageUrl(), context);
            });
        } else {
            holder.imageContainer.setVisibility(View.GONE);
        }

        // pubTime is in seconds and is scaled to milliseconds to build an abbreviated age relative
        // to now.
        CharSequence dateString = DateUtils.getRelativeTimeSpanString(feedItem.getPubTime() * 1000L,
                System.currentTimeMillis(), 0L, DateUtils.FORMAT_ABBREV_RELATIVE);

        // The tagged string takes three arguments (channel, tag, age) and the plain one takes two,
        // so the empty-tag case must use the shorter format.
        if (!feedItem.getTag().isEmpty()) {
            holder.infoView.setText(context.getString(R.string.feed_channel_info_with_tag
                    , feedItem.getChannelTitle(), feedItem.getTag(), dateString.toString()));
        } else {
            holder.infoView.setText(context.getString(R.string.feed_channel_info
                    , feedItem.getChannelTitle(), dateString.toString()));
        }

        if (feedItem.hasVideo()) {

            holder.hasVideoButton.setVisibility(View.VISIBLE);
        } else {
            holder.hasVideoButton.setVisibility(View.GONE);
        }

        if (feedItem.hasAudio()) {
            holder.hasAudioButton.setVisibility(View.VISIBLE);
        } else {
            holder.hasAudioButton.setVisibility(View.GONE);
        }

        // The logo is loaded on every bind with a placeholder, so a recycled row shows the
        // placeholder until this feed's logo arrives.
        RequestCreator rb = Picasso.get()
                .load(feedItem.getChannelLogoUrl());
        rb.placeholder(R.drawable.placeholder);
        rb.fit();
        rb.centerCrop();
        rb.into(holder.channelLogo);

        holder.channelLogo.setOnClickListener((v) -> {
            Intent intent = new Intent(context, ChannelDetailActivity.class);
            intent.putExtra("channel_id", feedItem.getChannelId());
            context.startActivity(intent);
        });



        // A new menu dialog is built per tap and shown through MainActivity's fragment manager, so
        // the adapter's context must be a MainActivity.
        holder.popupMenuButton.setOnClickListener((v) -> {
            ActionMenuDialog menuDialog = new ActionMenuDialog();

            menuDialog.setDownloadListener(() -> {
                FeedHelper.downloadFeed(context, feedItem, true);
            });

            menuDialog.setShareListener(() -> {
                FeedHelper.shareFeed(context, feedItem);
            });

            // show dialog
            menuDialog.show(((MainActivity) context).getSupportFragmentManager(), menuDialog.getTag());
        });

        // Order matters here: the feed is marked read before notifyItemChanged rebinds the row, so
        // the rebind restyles the title and summary as read.
        holder.rootView.setOnClickListener(v -> {
            // mark this feed as read and open it
            markAsRead(feedItem.getChannelId(), feedItem.getId());
            startFeedDetail(feedItem);

            // update
            notifyItemChanged(position);
        });
    }

    @Override
    public FeedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(context).inflate(R.layout.item_feed_general, parent, false);
        return new FeedViewHolder(v);
    }

    /**
     * Empties the current list in place and redraws; after setFeeds this is the very list the
     * caller passed in, since setFeeds keeps the reference.
     */
    public void clearFeeds() {
        feeds.clear();
        notifyDataSetChanged();
    }

    public void setFeeds(ArrayList<FeedItem> feedItems) {
        feeds = feedItems;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return feeds.size();
    }
}
