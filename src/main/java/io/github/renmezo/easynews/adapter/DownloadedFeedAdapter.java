/*
 * Shows downloaded feeds in a list and keeps a multi-select state keyed by adapter position. Each
 * row gets its image from a local file named by the feed, its channel logo through Picasso, and a
 * relative "downloaded" time. In normal mode a row tap opens the detail screen and the action
 * button offers delete and add to player. After setSelectionMode(true), both taps instead pass the
 * position to the DownloadsFragment's toggleItemSelection. getSelectedCount and getSelectedFeeds
 * read the same position map, so their results match only the list last passed to setFeeds.
 */
package io.github.renmezo.easynews.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.feedsheet.DownloadedFeedActionsSheet;
import io.github.renmezo.easynews.feedsheet.DownloadsFragment;
import io.github.renmezo.easynews.f.feed.FeedItem;
import io.github.renmezo.easynews.f.feed.FeedHelper;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.ui.activity.FeedDetailActivity;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;
import io.github.renmezo.easynews.ui.view.RubyWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadedFeedAdapter extends RecyclerView.Adapter<DownloadedFeedAdapter.DownloadedFeedViewHolder> {
    private Context context;
    /**
     * Starts empty so getItemCount returns 0 before setFeeds is called.
     */
    private ArrayList<FeedItem> feeds = new ArrayList<>();
    /**
     * Receives selection toggles in selection mode and is passed to FeedHelper when a feed is
     * deleted.
     */
    private DownloadsFragment listener ;
    /**
     * Stores only selected positions, each mapped to true. toggleSelection deletes the key on
     * deselect, so size() always equals the number of selected rows.
     */
    private SparseBooleanArray selectedPositions = new SparseBooleanArray();
    /**
     * Read by the click handlers when the click happens, so changing it affects rows that are
     * already bound without rebinding them.
     */
    private boolean selectionMode = false;
    /**
     * View holder class
     */
    static class DownloadedFeedViewHolder extends RecyclerView.ViewHolder {
        View view;
        final RelativeLayout container;
        final RubyWebView title;
        final ImageButton actionButton;
        final ImageView checkMarker;
        final ImageView image;
        final ImageButton hasAudio;
        final ImageButton hasVideo;
        final ImageView channelLogo;
        final TextView info;

        DownloadedFeedViewHolder(View view) {
            super(view);
            this.view = view;
            container = view.findViewById(R.id.container);
            title = view.findViewById(R.id.title);
            actionButton = view.findViewById(R.id.action_btn);
            checkMarker = view.findViewById(R.id.check_marker);
            image = view.findViewById(R.id.image);
            hasAudio = view.findViewById(R.id.has_audio);
            hasVideo = view.findViewById(R.id.has_video);
            channelLogo = view.findViewById(R.id.channel_logo);
            info = view.findViewById(R.id.info);
        }
    }

    /**
     * The context must be a MainActivity, because the action button casts it to open the sheet.
     */
    public DownloadedFeedAdapter(Context context, final DownloadsFragment listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * open feed detail view with defined feed item
     * @param feed feed item to show
     */
    private void startFeedDetail(FeedItem feed) {
        // Sends the feed with is_downloaded_feed set to true; FeedAdapter opens the same activity
        // with false.
        Intent i = new Intent(context, FeedDetailActivity.class);
        i.putExtra("feed", feed);
        i.putExtra("is_downloaded_feed", true);
        context.startActivity(i);
    }

    /**
     * Rebinds every row so backgrounds and check markers go back to unselected; selectionMode
     * itself is not changed.
     */
    public void clearSelection() {
        selectedPositions.clear();
        notifyDataSetChanged();
    }

    /**
     * Get number of selected
     */
    public int getSelectedCount() {
        return selectedPositions.size();
    }

    /**
     * Get the selected feeds
     */
    public List<FeedItem> getSelectedFeeds() {
        // SparseBooleanArray keeps its keys sorted, so the result follows list order: selecting
        // positions 5 then 2 returns feed 2 before feed 5.
        List<FeedItem> selectedItems = new ArrayList<>(selectedPositions.size());
        for (int i = 0; i < selectedPositions.size(); i++)
            selectedItems.add(feeds.get(selectedPositions.keyAt(i)));
        return selectedItems;
    }

    @Override
    public void onBindViewHolder(DownloadedFeedViewHolder holder, final int position) {
        final FeedItem feed = feeds.get(position);
        // Activated state, background and check marker all come from the selection map on every
        // bind, so a recycled view never keeps another row's highlight.
        holder.itemView.setActivated(selectedPositions.get(position, false));
        if (selectedPositions.get(position, false)) {
            if (UiUtils.isNightMode()){
                holder.container.setBackgroundColor(ContextCompat.getColor(context, R.color.softGrey));
            } else {
                holder.container.setBackgroundColor(ContextCompat.getColor(context, R.color.softWhite));
            }
            holder.checkMarker.setVisibility(View.VISIBLE);
        } else {
            // Unselected rows are reset to transparent explicitly because the holder may have been
            // showing a selected row before.
            holder.container.setBackgroundColor(Color.TRANSPARENT);
            holder.checkMarker.setVisibility(View.GONE);
        }

        if (feed.hasImage()) {
            holder.image.setVisibility(View.VISIBLE);
            // The image comes from a local file path built from the feed's image file name, not
            // from a URL.
            String imgPath = UiUtils.getFilePath(context, feed.getImagePath());
            Picasso.get()
                    .load(new File(imgPath))
                    .into(holder.image);
        } else {
            holder.image.setVisibility(View.GONE);
        }
        holder.title.loadHtml(FeedHelper.styleTitleSmall(feed.getTitle(), false), () -> {
        });

        final com.squareup.picasso.RequestCreator builder = Picasso.get().load(feed.getChannelLogoUrl());
        builder.placeholder(R.drawable.placeholder);
        builder.fit();
        builder.centerCrop();
        builder.into(holder.channelLogo);
        // The downloaded time is in seconds and is multiplied by 1000 to get the milliseconds
        // DateUtils expects; FORMAT_ABBREV_RELATIVE gives the short relative form.
        CharSequence dateString = DateUtils.getRelativeTimeSpanString(
                feed.getDownloadDate() * 1000L,
                System.currentTimeMillis(),
                0L /* resolution */,
                DateUtils.FORMAT_ABBREV_RELATIVE);
        holder.info.setText(context.getString(R.string.feed_channel_info, feed.getChannelTitle(), dateString.toString()));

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

        holder.actionButton.setOnClickListener(actionV -> {
            // The lambda captures feed and position from this bind, and selectionMode is checked
            // only when the button is pressed.
            if(!selectionMode) {
                // show popup menu
                DownloadedFeedActionsSheet bottomSheet = DownloadedFeedActionsSheet
                        .newInstance(feed.hasAudio());
                // Delete hands the fragment to FeedHelper together with the feed; add needs only
                // the context and feed.
                bottomSheet.setDeleteListener(() -> FeedHelper.deleteFeed(context, feed, listener));
                bottomSheet.setAddListener(() -> FeedHelper.addToPlayer(context, feed));
                // Casts the context to MainActivity, so showing the sheet fails with a
                // ClassCastException from any other context.
                bottomSheet.show(((MainActivity)context).getSupportFragmentManager(),
                        bottomSheet.getTag());
            } else {
                listener.updateSelection(position);
            }

        });

        // A tap on the whole row opens the detail screen or, in selection mode, toggles the row
        // just like the action button does.
        holder.view.setOnClickListener(view -> {
            if(!selectionMode) {
                startFeedDetail(feed);
            } else {
                listener.updateSelection(position);
            }

        });
    }

    @Override
    public DownloadedFeedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.item_downloaded_feed, parent, false);
        return new DownloadedFeedViewHolder(v);
    }

    /**
     * Keeps the given list reference instead of copying it, and leaves the selection map as it is.
     */
    public void setFeeds(ArrayList<FeedItem> feeds) {
        this.feeds = feeds;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return feeds.size();
    }

    /**
     * Set multi-selection mode
     */
    public void setSelectionMode(boolean select) {
        // Only stores the flag: it neither clears the selection nor rebinds any rows.
        selectionMode = select;
    }

    /**
     * Toggles the selection of the item at the given position
     */
    public void toggleSelection(int position) {
        if (selectedPositions.get(position, false)) {
            // Deleting the key instead of storing false keeps size() equal to the selected count.
            selectedPositions.delete(position);
        } else {
            selectedPositions.put(position, true);
        }
        // Rebinding just this row refreshes its background, activated state and check marker.
        notifyItemChanged(position);
    }
}
