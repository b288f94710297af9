/*
 * Shows the home feed as a paged list with pull-to-refresh. loadHomeFeeds requests one page from
 * HomeFeedsApi, keyed on the last loaded feed. The adapter's load-more callback calls it again
 * while hasMorePages is set. A refresh clears the list and sends the default request values.
 */
package io.github.renmezo.easynews.channel.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.f.feed.FeedItem;
import io.github.renmezo.easynews.core.feed.list.HomeFeedsApi;
import io.github.renmezo.easynews.adapter.FeedAdapter;

import java.util.ArrayList;

public class HomeFeedsFragment extends Fragment {
    static final String TAG = HomeFeedsFragment.class.getName();
    private Context context;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView homeFeedsRecycler;
    private FeedAdapter homeFeedAdapter;
    /**
     * Set from each response and cleared while a load-more request is pending, so the adapter's
     * callback does not start a second page request in the meantime.
     */
    private boolean hasMorePages = false;

    /**
     * setLoading before the request and resetLoading in the callback bracket every fetch. For
     * example, with 10 feeds, hasMorePages set and refresh false, the 10th feed's id, date and
     * timestamp are sent; a refresh always sends the defaults.
     */
    private void loadHomeFeeds(boolean refresh) {
        homeFeedAdapter.setLoading();
        if (refresh) swipeRefreshLayout.setRefreshing(true);
        String itemId = "";
        String itemDate = "";
        long itemTimestamp = 0;
        if (!refresh && homeFeedAdapter.getFeeds().size() > 0 && hasMorePages) {
            final FeedItem item = homeFeedAdapter.getFeeds()
                    .get(homeFeedAdapter.getFeeds().size() - 1);
            itemId = item.getId();
            itemDate = item.getDate();
            itemTimestamp = item.getPubTime();
            hasMorePages = false;
        }
        HomeFeedsApi.fetchHomeFeeds(context, itemId, itemDate, itemTimestamp,
                new HomeFeedsApi.HomeFeedsCallback() {
                    @Override
                    public void onFeedsLoaded(boolean has_more, ArrayList<FeedItem> feeds) {
                        if (refresh) swipeRefreshLayout.setRefreshing(false);
                        hasMorePages = has_more;
                        // On refresh the list is emptied right before the new page is added, so
                        // the page replaces the list rather than extending it.
                        if (refresh) homeFeedAdapter.getFeeds().clear();
                        homeFeedAdapter.addFeeds(feeds, has_more);
                        homeFeedAdapter.resetLoading();
                    }
                });
    }

    private void setupHomeFeeds() {
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        homeFeedsRecycler.setLayoutManager(layoutManager);
        homeFeedsRecycler.setHasFixedSize(true);
        // Load-more fetches only while hasMorePages is set. Otherwise it ends the adapter's
        // loading state.
        homeFeedAdapter = new FeedAdapter(context, homeFeedsRecycler, () -> {
            if (hasMorePages) {
                loadHomeFeeds(false);
            } else {
                homeFeedAdapter.resetLoading();
            }
        });
        homeFeedsRecycler.setAdapter(homeFeedAdapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_channel_home, container, false);
        // recycle view
        homeFeedsRecycler = (RecyclerView) view.findViewById(R.id.recyclerview);
        setupHomeFeeds();
        // SwipeRefreshLayout
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh_layout);
        // Setup refresh listener which triggers new data loading
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // Pull-to-refresh clears hasMorePages and the feeds, then reloads with the default request
        // values.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            hasMorePages = false;
            homeFeedAdapter.clearFeeds();
            loadHomeFeeds(true);
        });

        // The first page loads on every view creation. swipeRefreshLayout is already bound here,
        // which the refresh path needs for its spinner.
        homeFeedAdapter.clearFeeds();
        loadHomeFeeds(true);

        return view;
    }

}
