/*
 * Shows channels loaded page by page, with an ad banner row in front of each page and, while more
 * pages exist, a loading row at the end. addPage appends a page and records the ad row's adapter
 * position in pageOffsets. getItemViewType and findPageIndex use those positions to tell ads from
 * channels and to map an adapter position back to an index in the channel list. A scroll listener
 * registered in the constructor calls OnLoadMoreListener once the last row is visible. isLoading
 * then blocks further calls until finishLoading or clear resets it.
 */
package io.github.renmezo.easynews.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.ads.AdLoader;
import io.github.renmezo.easynews.f.feed.Channel;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.ui.activity.ChannelDetailActivity;

import java.util.ArrayList;

public class PagedChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<Channel> channels = new ArrayList<>();
    private Context context;

    /**
     * Adapter positions of the ad rows, one per added page. They are in ascending order because
     * each is the row count at the moment its page was added.
     */
    private ArrayList<Integer> pageOffsets = new ArrayList<>();

    public PagedChannelAdapter(Context context, RecyclerView recyclerview, OnLoadMoreListener onLoadMoreListener) {
        this.context = context;
        // Load-more detection is only set up when the RecyclerView already has a
        // LinearLayoutManager, or a subclass of it, at the time the adapter is built; otherwise
        // onLoadMore is never called from here.
        if (recyclerview.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager linearLayoutManager = ((LinearLayoutManager) recyclerview.getLayoutManager());
            recyclerview.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // firstVisibleItem actually receives the total item count. The test holds when
                    // that count is at most the last visible position plus the threshold, that is,
                    // when the final row is on screen: with 23 rows, a last visible position of 22
                    // gives 23 <= 23.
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

    /**
     * Counts the ad rows before a channel position by returning the index of the first offset not
     * below it, or the number of offsets if there is none. With offsets [0, 11], position 5 gives
     * 1 and position 12 gives 2, so position minus the result is the channel index (4 and 10). It
     * only works for channel positions, which never equal an offset.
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

    private boolean hasMore;
    private boolean isLoading;
    private int firstVisibleItem;
    private int lastVisibleItem;

    /**
     * How far from the end, in rows, the last visible row may be and still trigger a load.
     */
    private int loadMoreThreshold = 1;

    private void bindChannel(final ChannelViewHolder h, int pos) {
        // The Channel view holds the channel detail

        Channel channel = channels.get(pos);
        // Render the channel detail
        h.image.setBackgroundColor(context.getResources().getColor(UiUtils.randomKeepColor()));

        if (!channel.getLogoUrl().isEmpty()) {
            RequestCreator requestCreator = Picasso.get().load(channel.getLogoUrl());
            requestCreator.fit();
            requestCreator.centerCrop();
            requestCreator
                    .into(h.image);
        } else {
            Picasso.get().cancelRequest(h.image);
            h.image.setImageDrawable(null);
        }
        h.title.setText(channel.getTitle());

        // An update date of 0 hides the info line. Otherwise the date, stored in seconds and
        // converted to milliseconds, is shown relative to now together with the follower count.
        if (channel.getUpdateDate() != 0L) {
            h.channelInfo.setVisibility(View.VISIBLE);

            CharSequence dateString = DateUtils.getRelativeTimeSpanString(channel.getUpdateDate() * 1000L,
                    System.currentTimeMillis(), 0L, DateUtils.FORMAT_ABBREV_RELATIVE);

            String channelInfo = context.getString(R.string.channel_info, dateString.toString(), channel.getFollowersNum());
            h.channelInfo.setText(Html.fromHtml(channelInfo));

        } else {
            h.channelInfo.setVisibility(View.GONE);
        }

        String descriptionStr = context.getString(R.string.pod_description, channel.getDescription());
        h.description.setText(Html.fromHtml(descriptionStr));

        h.rootView.setOnClickListener(v -> {
            Intent intent = new Intent(context, ChannelDetailActivity.class);
            intent.putExtra("channel_id", channel.getId());
            context.startActivity(intent);
        });
    }

    public void addPage(ArrayList<Channel> channels, boolean hasMore) {
        int oldItemCount = getItemCount();
        this.hasMore = hasMore;
        // The new page's ad row goes at the current count of channel and ad rows, which is where
        // the loading row sat if there was one. Example: a first page of 10 with hasMore gives
        // offsets [0] and 12 rows (ad, 10 channels, loading); a second page of 10 gives offsets
        // [0, 11] and 23 rows.
        int pageStartPosition = this.channels.size() + pageOffsets.size();
        if (pageStartPosition == 0) {
            pageOffsets.add(0);
        } else {
            pageOffsets.add(pageStartPosition);
        }
        this.channels.addAll(this.channels.size(), channels);
        // The inserted range starts at the ad row and spans the growth in getItemCount.
        notifyItemRangeInserted(pageStartPosition, getItemCount() - oldItemCount);
    }

    /**
     * Returns the adapter's own list, not a copy; changes made through it are not announced to the
     * RecyclerView.
     */
    public ArrayList<Channel> getChannels() {
        return this.channels;
    }

    /**
     * Clearing pageOffsets and both flags as well means the next addPage starts again at position
     * 0 and scrolling can request loads again.
     */
    public void clear() {
        this.channels.clear();
        this.pageOffsets.clear();
        this.hasMore = false;
        this.isLoading = false;
        notifyDataSetChanged();
    }

    /**
     * Must be called once a requested page has been handled, or the scroll listener never asks for
     * another.
     */
    public void finishLoading() {
        this.isLoading = false;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // View types match getItemViewType: 0 is loading, 1 is an ad and 2 is a channel; any other
        // value falls back to a channel row.
        switch (viewType) {
            case 0: //Loading
                View loadingView = layoutInflater.inflate(R.layout.item_loading, parent, false);
                return new LoadingViewHolder(loadingView);
            case 1: //ad
                View adsView = layoutInflater.inflate(R.layout.item_ads_banner, parent, false);
                return new AdViewHolder(adsView);
            case 2: //channel
            default:
                View channelView = layoutInflater.inflate(R.layout.item_channel, parent, false);
                return new PagedChannelAdapter.ChannelViewHolder(channelView);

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
            case 2: //channel
                PagedChannelAdapter.ChannelViewHolder channelHolder = (PagedChannelAdapter.ChannelViewHolder) holder;
                int relativePosition = findPageIndex(position);
                // Subtracting the number of ad rows before this position turns it into an index in
                // channels.
                bindChannel(channelHolder, position - relativePosition);
                break;
        }
    }

    @Override
    public int getItemCount() {
        // An empty channel list shows nothing, not even the ad or loading row.
        if (channels.size() == 0) return 0;
        if (hasMore) {
            return channels.size() + pageOffsets.size() + 1;
        } else {
            return channels.size() + pageOffsets.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The loading check comes first, so the final position is a loading row whenever hasMore
        // is set.
        if (hasMore && (position + 1) == getItemCount()) {
            return 0;
        }
        if (pageOffsets.contains(position)) {
            return 1;
        }
        return 2;
    }


    class ChannelViewHolder extends RecyclerView.ViewHolder {
        private final View rootView;
        private final AppCompatImageView image;
        private final TextView title, channelInfo,  description;

        ChannelViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            image = itemView.findViewById(R.id.image);
            title = itemView.findViewById(R.id.title);
            channelInfo = itemView.findViewById(R.id.channel_info);
            description = itemView.findViewById(R.id.description);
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
