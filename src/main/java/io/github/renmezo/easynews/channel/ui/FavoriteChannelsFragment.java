/*
 * Shows the user's saved channels in a horizontal strip and their favorite feeds in a paged
 * vertical list. Saved channel names come from ChannelPrefs and are shown only when
 * ELer.getInstance().loggedIn is set. FavoriteFeedsApi supplies the feeds page by page, keyed on
 * the last loaded feed. loadFavoriteFeeds and the adapter's load-more callback share hasMorePages
 * to decide whether another page is fetched.
 */
package io.github.renmezo.easynews.channel.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.preferences.ChannelPrefs;
import io.github.renmezo.easynews.f.feed.FeedItem;
import io.github.renmezo.easynews.core.feed.list.FavoriteFeedsApi;
import io.github.renmezo.easynews.adapter.FeedAdapter;
import io.github.renmezo.easynews.adapter.MyChannelAdapter;

import java.util.ArrayList;

public class FavoriteChannelsFragment extends Fragment {
    static final String TAG = FavoriteChannelsFragment.class.getName();
    private Context context;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView favoriteChannelsRecycler;
    private MyChannelAdapter favoriteChannelAdapter;
    private RecyclerView favoriteFeedsRecycler;
    private FeedAdapter favoriteFeedAdapter;
    private boolean hasMorePages;
    private ImageView emptyImage;
    private LinearLayout favoritesContainer;

    /**
     * Shows the saved names and hides the empty image, or the reverse when logged out or nothing
     * is saved. INVISIBLE keeps the hidden view's space in the layout, unlike GONE. The empty
     * image reflects saved channels only, not feeds.
     */
    private void loadFavoriteChannels() {
        final ELer config = ELer.getInstance();
        if (config.loggedIn) {
            final String[] names = ChannelPrefs.getSavedChannels(context);
            if (names.length > 0) {
                favoriteChannelAdapter.addChannels(names);
                emptyImage.setVisibility(View.INVISIBLE);
                favoritesContainer.setVisibility(View.VISIBLE);
            } else {
                emptyImage.setVisibility(View.VISIBLE);
                favoritesContainer.setVisibility(View.INVISIBLE);
            }
        } else {
            emptyImage.setVisibility(View.VISIBLE);
            favoritesContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fetches one page of favorite feeds. On a load-more request with feeds present, the last feed
     * keys the request: with 15 loaded, the 15th feed's id, date and timestamp are sent. A refresh
     * always sends the default values.
     */
    private void loadFavoriteFeeds(final boolean refresh) {
        if (refresh) swipeRefreshLayout.setRefreshing(true);
        String itemId = "";
        String itemDate = "";
        long itemTimestamp = 0;
        if (!refresh && favoriteFeedAdapter.getFeeds().size() > 0 && hasMorePages) {
            final FeedItem item = favoriteFeedAdapter.getFeeds()
                    .get(favoriteFeedAdapter.getFeeds().size() - 1);
            itemId = item.getId();
            itemDate = item.getDate();
            itemTimestamp = item.getPubTime();
            // Cleared until the response arrives, so a second load-more request in the meantime
            // only resets the loading state instead of fetching the same page again.
            hasMorePages = false;
        }
        FavoriteFeedsApi.fetchFavoriteFeeds(context, itemId, itemDate, itemTimestamp,
                new FavoriteFeedsApi.FavoriteFeedsCallback() {
                    @Override
                    public void onFeedsLoaded(boolean has_more, ArrayList<FeedItem> feeds) {
                        if (refresh) swipeRefreshLayout.setRefreshing(false);
                        hasMorePages = has_more;
                        // On refresh the adapter's list is emptied right before adding, so the new
                        // page replaces the list instead of extending it.
                        if (refresh) favoriteFeedAdapter.getFeeds().clear();
                        favoriteFeedAdapter.addFeeds(feeds, has_more);
                        favoriteFeedAdapter.resetLoading();
                    }
                });
    }

    private void setupFavoriteChannels() {
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context,
                LinearLayoutManager.HORIZONTAL, false);
        favoriteChannelsRecycler.setLayoutManager(layoutManager);
        favoriteChannelsRecycler.setHasFixedSize(true);
        favoriteChannelAdapter = new MyChannelAdapter(context);
        favoriteChannelsRecycler.setAdapter(favoriteChannelAdapter);
    }

    private void setupFavoriteFeeds() {
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        favoriteFeedsRecycler.setLayoutManager(layoutManager);
        favoriteFeedsRecycler.setHasFixedSize(true);
        // The load-more callback fetches only while hasMorePages is set. Otherwise resetLoading
        // ends the adapter's loading state.
        favoriteFeedAdapter = new FeedAdapter(context, favoriteFeedsRecycler, () -> {
            if (hasMorePages) {
                loadFavoriteFeeds(false);
            } else {
                favoriteFeedAdapter.resetLoading();
            }
        });
        favoriteFeedsRecycler.setAdapter(favoriteFeedAdapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_channel_favorite, container, false);
        emptyImage = (ImageView) view.findViewById(R.id.list_is_empty);
        favoritesContainer = (LinearLayout) view.findViewById(R.id.favorites_container);
        // My Channels
        favoriteChannelsRecycler = (RecyclerView) view.findViewById(R.id.my_channels);
        setupFavoriteChannels();
        // The host must be an AppCompatActivity for this cast to succeed.
        view.findViewById(R.id.all_btn).setOnClickListener(v -> {
            SubscribedChannelsSheet sheet = new SubscribedChannelsSheet();
            sheet.show(((AppCompatActivity) context).getSupportFragmentManager(), SubscribedChannelsSheet.TAG);
        });
        // My Feeds
        favoriteFeedsRecycler = (RecyclerView) view.findViewById(R.id.my_feeds);
        setupFavoriteFeeds();
        // SwipeRefreshLayout
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh_layout);
        // Setup refresh listener which triggers new data loading
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // Pull-to-refresh reloads only the feeds. Saved channels are read once per view creation.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            hasMorePages = false;
            favoriteFeedAdapter.clearFeeds();
            loadFavoriteFeeds(true);
        });

        // The adapter's names are emptied first, so it starts from none before
        // loadFavoriteChannels adds the saved ones.
        favoriteChannelAdapter.getChannelNames().clear();
        loadFavoriteChannels();
        favoriteFeedAdapter.clearFeeds();
        loadFavoriteFeeds(true);

        return view;
    }

}
