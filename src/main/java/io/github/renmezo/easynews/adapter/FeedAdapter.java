/*
 * Shows an endless feed list where banner ad rows are mixed in with feed rows, plus a loading row
 * at the end while more pages exist. addFeeds appends a page and records one ad position at its
 * start in feedPositions. getItemCount, getItemViewType and toFeedIndex all work from feeds,
 * feedPositions and hasMore, so a feed's index is its adapter position minus the ads placed before
 * it. A scroll listener asks for the next page through LoadMoreListener, guarded by a loading flag
 * that the caller clears with resetLoading. Tapping a row marks it read in a set held by the ELer
 * instance and rebinds it with read styling.
 */
package io.github.renmezo.easynews.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.squareup.picasso.Picasso;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.ads.AdLoader;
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

public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private ArrayList<FeedItem> feeds = new ArrayList<>();
    /**
     * True while another page is expected; it adds the trailing loading row and enables the scroll
     * trigger.
     */
    private boolean hasMore;

    private class FeedViewHolder extends RecyclerView.ViewHolder {
        final View itemView;
        final RubyWebView title;
        final ViewBlocker titleBlocker;
        final ImageButton popupMenu;
        final ImageButton hasAudio;
        final ImageButton hasVideo;
        final ImageView image;
        final MaterialCardView imageContainer;
        final RubyWebView outline;
        final ViewBlocker outlineBlocker;
        final ImageView channelLogo;
        final TextView info;

        FeedViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            title = itemView.findViewById(R.id.title);
            titleBlocker = itemView.findViewById(R.id.title_blocker);
            image = itemView.findViewById(R.id.image);
            popupMenu = itemView.findViewById(R.id.popup_menu);
            hasAudio = itemView.findViewById(R.id.has_audio);
            hasVideo = itemView.findViewById(R.id.has_video);
            imageContainer = itemView.findViewById(R.id.image_container);
            outline = itemView.findViewById(R.id.outline);
            outlineBlocker = itemView.findViewById(R.id.outline_blocker);
            channelLogo = itemView.findViewById(R.id.channel_logo);
            info = itemView.findViewById(R.id.info);
        }
    }

    private class AdViewHolder extends RecyclerView.ViewHolder {
        final FrameLayout adContainer;

        AdViewHolder(View itemView) {
            super(itemView);

            adContainer = itemView.findViewById(R.id.fl_adplaceholder);
        }
    }

    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        LoadingViewHolder(View itemView) {
            super(itemView);

        }
    }

    /**
     * Each page gets one ad row right before its first feed, at position curSize + adCount.
     * Example: a first page of 10 feeds puts an ad at 0 and feeds at 1 to 10; a second page puts
     * its ad at 11 and its feeds from 12 on.
     */
    public void addFeeds(ArrayList<FeedItem> addFeeds, boolean hasMore) {
        int oldItemCount = getItemCount();
        this.hasMore = hasMore;
        int curSize = feeds.size();
        int adCount = feedPositions.size();
        int insertPos = curSize + adCount;
        if(insertPos == 0) {
            feedPositions.add(0);
        } else {
            feedPositions.add(insertPos);
        }
        feeds.addAll(curSize, addFeeds);
        notifyItemRangeInserted(insertPos, getItemCount() - oldItemCount);
    }

    public ArrayList<FeedItem> getFeeds() {
        return feeds;
    }

    /**
     * Resets feeds, ad positions, hasMore and the loading flag, so the next addFeeds starts again
     * with an ad at position 0; the list is redrawn empty.
     */
    public void clearFeeds() {
        feeds.clear();
        feedPositions.clear();
        hasMore = false;
        loading = false;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With no feeds the count is zero even if ads or hasMore are recorded, so an ad or spinner
        // never shows alone.
        if(feeds.size() == 0) {
            return 0;
        } else if(hasMore){
            // Example: 10 feeds, 1 ad and hasMore give 12 rows, and position 11 is the loading
            // row.
            return feeds.size() + feedPositions.size() + 1;
        } else {
            return feeds.size() + feedPositions.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // These view type values are declared again in onBindViewHolder and onCreateViewHolder,
        // and all three sets must stay the same.
        int VIEW_TYPE_LOADING = 0;
        int VIEW_TYPE_AD = 1;
        int VIEW_TYPE_CONTENT = 2;
        // The loading row is checked first so it always takes the last position, ahead of any ad
        // lookup.
        if(hasMore && (position + 1) == getItemCount()) {
            return VIEW_TYPE_LOADING;
        } else {
            if(feedPositions.contains(position)){
                return VIEW_TYPE_AD;
            } else {
                return VIEW_TYPE_CONTENT;
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final int VIEW_TYPE_LOADING = 0;
        final int VIEW_TYPE_AD = 1;
        final int VIEW_TYPE_CONTENT = 2;
        switch (holder.getItemViewType()) {
            case VIEW_TYPE_LOADING:
                break;
            case VIEW_TYPE_AD:
                AdViewHolder adHolder = (AdViewHolder) holder;
                AdLoader.showBannerAd(context, adHolder.adContainer);
                break;
            case VIEW_TYPE_CONTENT:
                FeedViewHolder feedViewHolder = (FeedViewHolder) holder;
                // Example with ads at 0 and 11: position 5 has one ad before it and maps to feed
                // 4, and position 12 has two and maps to feed 10. The adapter position is also
                // passed so the row can be rebound after a click.
                bindFeedViewHolder(feedViewHolder,  position - toFeedIndex(position), position);
                break;
            default:
                break;
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final int VIEW_TYPE_LOADING = 0;
        final int VIEW_TYPE_AD = 1;
        LayoutInflater inflater = LayoutInflater.from(context);
        View v;
        switch (viewType) {
            case VIEW_TYPE_LOADING:
                v = inflater.inflate(R.layout.item_loading, parent, false);
                return new LoadingViewHolder(v);
            case VIEW_TYPE_AD:
                v = inflater.inflate(R.layout.item_ads_banner, parent, false);
                return new AdViewHolder(v);
            // The default case covers content rows (type 2) and any other value.
            default:
                v = inflater.inflate(R.layout.item_feed_general, parent, false);
                return new FeedViewHolder(v);
        }
    }

    public FeedAdapter(Context context, RecyclerView recyclerView,
                       final LoadMoreListener loadMoreListener) {
        this.context = context;
        // As in WordbookAdapter, scroll-based loading is set up only for a LinearLayoutManager.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager =
                    (LinearLayoutManager) recyclerView.getLayoutManager();

            recyclerView
                    .addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView,
                                                   int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);

                            lastVisibleItem = linearLayoutManager.getItemCount();
                            firstVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                            // Unlike WordbookAdapter, this also requires hasMore. Setting loading
                            // before the callback keeps further scroll events during a fetch from
                            // firing it again.
                            if (!loading && hasMore
                                    && lastVisibleItem <= firstVisibleItem
                                    + prefetchThreshold) {
                                loading = true;
                                if (loadMoreListener != null) {
                                    loadMoreListener.onLoadMore();
                                }
                            }
                        }
                    });
        }
    }

    private void markFeedRead(String channelId, String id) {
        // The key joins channel id and feed id, so equal feed ids in different channels stay
        // distinct; the set lives on the ELer instance and is shared beyond this adapter.
        ELer.getInstance().readFeedIds.add(channelId + "_" + id);
    }

    private boolean isFeedRead(String channelId, String id) {
        return ELer.getInstance().readFeedIds.contains(channelId + "_" + id);
    }

    private int firstVisibleItem;
    private int lastVisibleItem;
    private boolean loading;
    /**
     * A margin of one row, smaller than WordbookAdapter's 3, used in the load-more comparison.
     */
    private int prefetchThreshold = 1;

    /**
     * Adapter positions of ad rows, in ascending order because addFeeds always appends a position
     * past all earlier rows; toFeedIndex relies on this order to stop at the first ad at or after
     * a position.
     */
    private ArrayList<Integer> feedPositions = new ArrayList<>();

    public interface LoadMoreListener {
        void onLoadMore();
    }

    public void resetLoading() {
        loading = false;
    }

    public void setLoading() {
        loading = true;
    }

    private void openFeedDetail(FeedItem feed) {
        final Intent i = new Intent(context, FeedDetailActivity.class);
        i.putExtra("feed", feed);
        i.putExtra("is_downloaded_feed", false);
        context.startActivity(i);
    }

    private void bindFeedViewHolder(FeedViewHolder holder, int feedIndex, final int position) {
        final FeedItem feed = feeds.get(feedIndex);
        // The read flag chooses the title styling, and the blocker is shown from the load callback
        // once the content has loaded.
        holder.title.loadHtml(FeedHelper.styleTitleSmall(feed.getTitle(),
                isFeedRead(feed.getChannelId(), feed.getId())), () -> holder.titleBlocker.setVisibility(View.VISIBLE));
        if (!feed.getSummary().isEmpty()) {
            holder.outline.setVisibility(View.VISIBLE);
            holder.outline.loadHtml(FeedHelper.styleSummaryPreview(feed.getSummary(),
                    isFeedRead(feed.getChannelId(), feed.getId())), () -> holder.outlineBlocker.setVisibility(View.VISIBLE));
        } else {

            // With an empty outline the outline view and its blocker are hidden; loadContent is
            // not called for the outline view.
            holder.outline.setVisibility(View.GONE);
            holder.outlineBlocker.setVisibility(View.GONE);
        }
        if (feed.hasImage()) {
            holder.imageContainer.setVisibility(View.VISIBLE);
            // Loads from the feed's image URL, unlike DownloadedFeedAdapter, which reads a local
            // file.
            final com.squareup.picasso.RequestCreator builder = Picasso.get().load(feed.getImageUrl());
            builder.placeholder(R.drawable.placeholder);
            builder.fit();
            builder.centerCrop();
            builder.into(holder.image);
            // A tap on the image opens a zoomable view of the same URL instead of the detail
            // screen.
            holder.image.setOnClickListener(view -> UiUtils.showZoomableImageUrl(feed.getImageUrl(), context));
        } else {
            holder.imageContainer.setVisibility(View.GONE);
        }
        // The published time is in seconds and is multiplied by 1000 to get milliseconds for
        // DateUtils.
        CharSequence dateString = DateUtils.getRelativeTimeSpanString(
                feed.getPubTime() * 1000L,
                System.currentTimeMillis(),
                0L /* resolution */,
                DateUtils.FORMAT_ABBREV_RELATIVE);
        // When the feed has a non-empty tag, the info line uses the format that includes it;
        // otherwise it shows only the channel name and time.
        if (!feed.getTag().isEmpty()) {
            holder.info.setText(context.getString(R.string.feed_channel_info_with_tag, feed.getChannelTitle(),
                    feed.getTag(), dateString.toString()));
        } else {
            holder.info.setText(context.getString(R.string.feed_channel_info, feed.getChannelTitle(),
                    dateString.toString()));
        }

        if (feed.hasVideo()) {
            holder.hasVideo.setVisibility(View.VISIBLE);
        } else {
            holder.hasVideo.setVisibility(View.GONE);
        }

        if (feed.hasAudio()) {
            holder.hasAudio.setVisibility(View.VISIBLE);
        } else {
            holder.hasAudio.setVisibility(View.GONE);
        }

        final com.squareup.picasso.RequestCreator channelLogoBuilder = Picasso.get().load(feed.getChannelLogoUrl());
        channelLogoBuilder.placeholder(R.drawable.placeholder);
        channelLogoBuilder.fit();
        channelLogoBuilder.centerCrop();
        channelLogoBuilder.into(holder.channelLogo);
        // A tap on the logo opens the channel screen using only the channel id.
        holder.channelLogo.setOnClickListener(channelInfoV -> {
            Intent it = new Intent(context, ChannelDetailActivity.class);
            it.putExtra("channel_id", feed.getChannelId());
            context.startActivity(it);
        });

        holder.popupMenu.setOnClickListener(actionV -> {
            // show popup menu
            ActionMenuDialog bottomSheet = new ActionMenuDialog();
            // bind event handlers
            bottomSheet.setDownloadListener(() -> FeedHelper.downloadFeed(context, feed,
                    true));
            bottomSheet.setReportListener(() -> FeedHelper.showReportDialog(context, feed));
            // Casts the context to MainActivity, so the sheet can be shown only from that
            // activity.
            bottomSheet.show(((MainActivity)context).getSupportFragmentManager(),
                    bottomSheet.getTag());
        });

        holder.itemView.setOnClickListener(view -> {
            // Marks the feed read before rebinding, so the rebind at the captured position styles
            // the title and outline as read.
            markFeedRead(feed.getChannelId(), feed.getId());
            openFeedDetail(feed);
            notifyItemChanged(position);
        });
    }

    // Counts the ad rows placed before the given adapter position
    private int toFeedIndex(int position) {
        // Returns at the first ad at or after the position; if every ad comes before it, the
        // result is the full ad count.
        int count = 0;
        for(Integer adPos : feedPositions) {
            if(adPos >= position) {
                return count;
            } else {
                count++;
            }
        }
        return feedPositions.size();
    }
}
