/*
 * Shows feed items page by page in a RecyclerView, with an ad banner row before each page and a
 * loading row at the end while more pages exist. It uses the same page-offset bookkeeping and
 * scroll-triggered OnLoadMoreListener as the channel list. Each feed row renders its title and
 * summary as HTML in RubyWebView views, styled differently once the item has been read. A row can
 * also show an image, a relative date, audio and video markers, a tag chip and an action menu.
 * Read state lives in a shared set on the ELer instance, keyed by the current channel id and the
 * item id; tapping a row records it, opens FeedDetailActivity and rebinds the row.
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.channel.ui.ChannelTagSheet;
import io.github.renmezo.easynews.feedsheet.ActionMenuDialog;
import io.github.renmezo.easynews.ads.AdLoader;
import io.github.renmezo.easynews.f.feed.FeedHelper;
import io.github.renmezo.easynews.f.feed.FeedItem;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.ui.activity.FeedDetailActivity;
import io.github.renmezo.easynews.ui.view.RubyWebView;
import io.github.renmezo.easynews.ui.view.ViewBlocker;

import java.util.ArrayList;

public class PagedFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<FeedItem> feeds = new ArrayList<>();
    private ArrayList<Integer> pageOffsets = new ArrayList<>();
    private Context context;
    /**
     * showTags and feedSourceId are overwritten by every addPage and apply to every row bound
     * after that.
     */
    private boolean showTags;
    private String feedSourceId;

    public PagedFeedAdapter(Context context, RecyclerView recyclerview, OnLoadMoreListener onLoadMoreListener) {
        this.context = context;
        // The scroll listener is only added when a LinearLayoutManager, or a subclass, is already
        // set on the RecyclerView at construction.
        if (recyclerview.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager linearLayoutManager = ((LinearLayoutManager) recyclerview.getLayoutManager());
            recyclerview.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // firstVisibleItem holds the total item count, so the test fires once the last
                    // row is visible: 23 rows with last visible position 22 gives 23 <= 23.
                    firstVisibleItem = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    if (!isLoading && firstVisibleItem <= lastVisibleItem + loadMoreThreshold) {
                        // End has been reached
                        isLoading = true;
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                    }
                }
            });
        }
    }

    private boolean hasMore;
    private boolean isLoading;
    private int firstVisibleItem;
    private int lastVisibleItem;

    private int loadMoreThreshold = 1;

    /**
     * The key joins the channel id from the latest addPage with the item id, so the same item id
     * under another channel counts as unread.
     */
    private void markAsViewed(String guid) {
        ELer.getInstance().readFeedIds.add(this.feedSourceId + "_" + guid);
    }

    /**
     * Returns how many ad rows precede a feed position: the index of the first offset at or above
     * it, or the offset count. With offsets [0, 11], position 12 gives 2, and 12 - 2 = 10 is the
     * first item of the second page.
     */
    private int findPageIndex(int position) {
        int i = 0;
        for (Integer offset: pageOffsets) {
            if (offset >= position) {
                return i;
            }
            i++;
        }
        return pageOffsets.size();
    }

    private void bindFeed(FeedViewHolder holder, int pos, int itemPosition) {

        // The Feed view holds the Feed detail

        FeedItem feed = feeds.get(pos);
        // Render the feed detail
        holder.title.loadHtml(FeedHelper.styleTitleSmall(feed.getTitle(), isViewed(feed.getId())), () -> {
            holder.titleBlocker.setVisibility(View.VISIBLE);
        });
        // getSummary must be non-null. With no summary, the outline and its blocker are both
        // hidden so a recycled row shows no earlier summary.
        if (!feed.getSummary().isEmpty()) {
            holder.outline.setVisibility(View.VISIBLE);
            holder.outline.loadHtml(FeedHelper.styleSummaryPreview(feed.getSummary(), isViewed(feed.getId())), () -> {
                holder.outlineBlocker.setVisibility(View.VISIBLE);
            });
        } else {
            holder.outline.setVisibility(View.GONE);
            holder.outlineBlocker.setVisibility(View.GONE);
        }

        // The placeholder drawable shows until Picasso delivers the image, and tapping the image
        // opens it in a zoomable view.
        if (feed.hasImage()) {
            holder.imageContainer.setVisibility(View.VISIBLE);
            RequestCreator creator = Picasso.get().load(feed.getImageUrl());
            creator.placeholder(R.drawable.placeholder);
            creator.fit();
            creator.centerCrop();
            creator.into(holder.image);
            holder.image.setOnClickListener((v) -> {
                UiUtils.showZoomableImageUrl(feed.getImageUrl(), context);
            });
        } else {
            holder.imageContainer.setVisibility(View.GONE);
        }

        // pubTime is in seconds, so it is multiplied by 1000 to give the milliseconds DateUtils
        // expects.
        CharSequence dateString = DateUtils.getRelativeTimeSpanString(feed.getPubTime() * 1000L,
                System.currentTimeMillis(), 0L, DateUtils.FORMAT_ABBREV_RELATIVE);
        holder.date.setText(dateString.toString());

        if (feed.hasVideo()) {
            holder.hasVideoButton.setVisibility(View.VISIBLE);
        } else {
            holder.hasVideoButton.setVisibility(View.GONE);
        }
        if (feed.hasAudio()) {
            holder.hasAudioButton.setVisibility(View.VISIBLE);
        } else {
            holder.hasAudioButton.setVisibility(View.GONE);
        }
        // The chip appears only for a non-null, non-empty tag and only when the latest page asked
        // for tags. Tapping it opens the tag sheet for the current channel.
        if (feed.getTag() != null && !feed.getTag().isEmpty() && showTags) {
            holder.tagChip.setVisibility(View.VISIBLE);
            String tag = "#" + feed.getTag();
            holder.tagChip.setText(tag);
            holder.tagChip.setOnClickListener((v) -> {
                showTagSheet(feed.getTag());
            });
        }
        else {
            holder.tagChip.setVisibility(View.GONE);
        }


        holder.popupMenuButton.setOnClickListener(v -> {
            ActionMenuDialog dialog = new ActionMenuDialog();
            dialog.setDownloadListener(() -> {
                FeedHelper.downloadFeed(context, feed, true);
            });
            dialog.setShareListener(() -> {
                FeedHelper.shareFeed(context, feed);
            });

            // The context must be an AppCompatActivity, because its fragment manager hosts the
            // dialog; any other context fails this cast when the menu is tapped.
            dialog.show(((AppCompatActivity) context)
                            .getSupportFragmentManager(),
                    dialog.getTag());
        });

        // notifyItemChanged rebinds this row so the read styling shows. itemPosition is the
        // adapter position captured when the row was bound.
        holder.rootView.setOnClickListener(v -> {
            markAsViewed(feed.getId());
            openFeedDetail(feed);
            notifyItemChanged(itemPosition);
        });
    }

    private boolean isViewed(String guid) {
        return ELer.getInstance().readFeedIds.contains(this.feedSourceId + "_" + guid);
    }

    private void showTagSheet(String tag) {
        ChannelTagSheet fragment = ChannelTagSheet.newInstance(this.feedSourceId, tag);
        // A fixed tag under which the fragment manager holds the sheet.
        String TAG = "io.github.renmezo.easynews.ui.fragment.channel.ChannelTagBottomSheetFragment";
        fragment.show(((AppCompatActivity) context)
                .getSupportFragmentManager(), TAG);
    }


    private void openFeedDetail(FeedItem feed) {
        Intent intent = new Intent(context, FeedDetailActivity.class);
        // The FeedItem itself travels as an extra, so it must be Parcelable or Serializable.
        intent.putExtra("feed", feed);
        intent.putExtra("is_downloaded_feed", false);
        this.context.startActivity(intent);
    }

    /**
     * Besides appending, this sets the channel id and tag setting used by later binds. Ad
     * placement works as in the channel list: with 10 items per page and more to come, the second
     * page's ad lands at position 11 and the loading row moves to 22.
     */
    public void addPage(ArrayList<FeedItem> feeds, boolean hasMore, String channelId, boolean showTags) {
        this.feedSourceId = channelId;
        this.showTags = showTags;
        int oldItemCount = getItemCount();
        this.hasMore = hasMore;
        int pageStartPosition = this.feeds.size() + pageOffsets.size();
        if (pageStartPosition == 0) {
            pageOffsets.add(0);
        } else {
            pageOffsets.add(pageStartPosition);
        }
        this.feeds.addAll(this.feeds.size(), feeds);
        // The inserted range starts at the new ad row and spans the growth in getItemCount.
        notifyItemRangeInserted(pageStartPosition, getItemCount() - oldItemCount);
    }

    /**
     * Returns the adapter's own list rather than a copy; edits through it are not announced to the
     * RecyclerView.
     */
    public ArrayList<FeedItem> getFeeds() {
        return this.feeds;
    }

    /**
     * Resetting offsets and flags makes the next addPage start again at position 0 and lets
     * scrolling request loads again.
     */
    public void clear() {
        this.feeds.clear();
        this.pageOffsets.clear();
        this.hasMore = false;
        this.isLoading = false;
        notifyDataSetChanged();
    }

    /**
     * Must be called after each load request is handled, or no further onLoadMore calls happen.
     */
    public void finishLoading() {
        this.isLoading = false;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // View types match getItemViewType: 0 is loading, 1 is an ad and 2 is a feed; unknown
        // values fall back to a feed row.
        switch (viewType) {
            case 0: //Loading
                View loadingView = layoutInflater.inflate(R.layout.item_loading, parent, false);
                return new LoadingViewHolder(loadingView);
            case 1: //ad
                View adsView = layoutInflater.inflate(R.layout.item_ads_banner, parent, false);
                return new AdViewHolder(adsView);
            case 2: //feed
            default:
                View feedView = layoutInflater.inflate(R.layout.item_feed_channel, parent, false);
                return new FeedViewHolder(feedView);

        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case 0: //Loading
                //nothing
                break;
            case 1: //ad
                AdViewHolder h = (AdViewHolder) holder;
                AdLoader.showBannerAd(context, h.adContainer);
                break;
            case 2: //feed
                FeedViewHolder feedHolder = (FeedViewHolder) holder;
                int relativePosition = findPageIndex(position);
                // The feed index leaves out the preceding ad rows, while the raw position is
                // passed on for the click handler's notifyItemChanged.
                bindFeed(feedHolder, position - relativePosition, position);
                break;
        }
    }

    @Override
    public int getItemCount() {
        // With no feeds the adapter reports no rows at all, even if pageOffsets holds entries.
        if (feeds.size() == 0) return 0;
        if (hasMore) {
            return feeds.size() + pageOffsets.size() + 1;
        } else {
            return feeds.size() + pageOffsets.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The loading check runs before the ad check, so the last position is always the loading
        // row while hasMore is set.
        if (hasMore && (position + 1) == getItemCount()) {
            return 0;
        }
        if (pageOffsets.contains(position)) {
            return 1;
        }
        return 2;
    }


    class FeedViewHolder extends RecyclerView.ViewHolder {
        private final View rootView;
        private final RubyWebView title;
        private final ViewBlocker titleBlocker;
        private final TextView date;
        private final ImageButton popupMenuButton, hasAudioButton, hasVideoButton;
        private final ImageView image;
        private final MaterialCardView imageContainer;
        private final RubyWebView outline;
        private final ViewBlocker outlineBlocker;
        private final Chip tagChip;


        FeedViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            title = itemView.findViewById(R.id.title);
            titleBlocker = itemView.findViewById(R.id.title_blocker);
            date = itemView.findViewById(R.id.date);
            popupMenuButton = itemView.findViewById(R.id.popup_menu);
            hasAudioButton = itemView.findViewById(R.id.has_audio);
            hasVideoButton = itemView.findViewById(R.id.has_video);
            image = itemView.findViewById(R.id.image);
            imageContainer = itemView.findViewById(R.id.image_container);
            outline = itemView.findViewById(R.id.outline);
            outlineBlocker = itemView.findViewById(R.id.outline_blocker);
            tagChip = itemView.findViewById(R.id.tag);
        }
    }

    class AdViewHolder extends RecyclerView.ViewHolder {
        private final FrameLayout adContainer;

        AdViewHolder(View itemView) {
            super(itemView);
            adContainer = itemView.findViewById(R.id.fl_adplaceholder);
        }
    }

    class LoadingViewHolder extends RecyclerView.ViewHolder {
        LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }


}
