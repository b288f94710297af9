/*
 * Shows a paged, sortable list of channels, and switches to a two-part search view when the user
 * submits a query. ChannelListLoader fetches the list one page at a time, keyed on the last loaded
 * channel. hasMorePages decides whether the adapter's load-more callback fetches another page or
 * only ends its loading state. A search runs ChannelSearch and FeedSearch side by side. Each
 * callback sets its own done flag, and whichever finishes second hides the spinner and decides
 * whether the empty image shows.
 */
package io.github.renmezo.easynews.channel.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.f.feed.Channel;
import io.github.renmezo.easynews.f.feed.FeedItem;
import io.github.renmezo.easynews.f.feed.channel.ChannelListLoader;
import io.github.renmezo.easynews.search.ChannelSearch;
import io.github.renmezo.easynews.search.FeedSearch;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.adapter.ChannelAdapter;
import io.github.renmezo.easynews.adapter.FeedListAdapter;
import io.github.renmezo.easynews.adapter.PagedChannelAdapter;

import java.util.ArrayList;

public class ChannelExploreFragment extends Fragment {
    static final String TAG = ChannelExploreFragment.class.getName();
    private Context context;
    private LinearLayout channelsContainer;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView channelRecyclerView;
    private PagedChannelAdapter channelAdapter;
    /**
     * Set from each loader response. loadChannels keys the request on the last channel only while
     * this is true, and the adapter's load-more callback only fetches while it is true.
     */
    private boolean hasMorePages;
    /**
     * Bumped whenever the list is cleared, so responses to requests made before then are dropped.
     */
    private int loadGeneration;
    private LinearLayout sortContainer;
    private ChipGroup sortChipGroup;
    /**
     * Sort key sent with every page request. The default matches the first chip, and the chip
     * listener overwrites it.
     */
    private String sortField = "update_date";
    // Channel Search
    private EditText searchEditor;
    private ImageButton clearButton;
    private NestedScrollView searchResultsContainer;
    private LinearLayout channelSearchResultsContainer;
    private LinearLayout feedSearchResultsContainer;
    private SpinKitView searchingIndicator;
    private RecyclerView channelSearchResults;
    private ChannelAdapter channelSearchAdapter;
    private RecyclerView feedSearchResults;
    private FeedListAdapter feedSearchAdapter;
    private MaterialButton moreChannelsButton;
    private MaterialButton moreFeedsButton;
    /**
     * Each search callback sets its own flag, and both flags are reset before a new search, so the
     * callback that runs second knows both results are in.
     */
    private boolean channelSearchDone = false;
    private boolean feedSearchDone = false;
    /**
     * Tracks whether the channel search returned anything. hasAnyResults tracks the same for the
     * feed search only, and the empty image needs both to be false.
     */
    private boolean channelResultsFound = false;
    private boolean hasAnyResults = false;
    private ImageView emptyImage;


    /**
     * Fetches one page and appends it to the adapter. When the adapter holds channels and
     * hasMorePages is set, the request is keyed on the last channel: with 20 loaded, the 20th
     * channel's id, update date and followers are sent. Otherwise "", 0 and -1 go out.
     * refresh only drives the spinner and does not clear the list; refreshChannels does that
     * first.
     */
    private void loadChannels(final boolean refresh) {
        if (refresh) swipeRefreshLayout.setRefreshing(true);
        String cursor = "";
        long timestamp = 0;
        int id = -1;
        if (channelAdapter.getChannels().size() > 0 && hasMorePages) {
            final Channel channel = channelAdapter.getChannels()
                    .get(channelAdapter.getChannels().size() - 1);
            cursor = channel.getId();
            timestamp = channel.getUpdateDate();
            id = channel.getFollowersNum();
        }
        final int generation = loadGeneration;
        ChannelListLoader.fetchChannelList(context, sortField, cursor, timestamp, id, new ChannelListLoader.ChannelListCallback() {
            @Override
            public void onChannelsLoaded(final boolean has_more, final ArrayList<Channel> channels) {
                if (generation != loadGeneration) return;
                if (refresh) swipeRefreshLayout.setRefreshing(false);
                // has_more from the loader decides whether the next load-more request fetches or
                // only ends the adapter's loading state.
                hasMorePages = has_more;
                channelAdapter.addPage(channels, has_more);
                channelAdapter.finishLoading();
            }
        });
    }

    /**
     * Passes the editor's text as it is at click time, which may differ from the query that was
     * searched. The host must be an AppCompatActivity, or the cast throws ClassCastException.
     */
    private void showChannelSearchDialog() {
        SearchChannelSheet sheet = SearchChannelSheet.newInstance(searchEditor.getText().toString());
        sheet.show(((AppCompatActivity) context).getSupportFragmentManager(), SearchChannelSheet.TAG);
    }

    /**
     * Same as showChannelSearchDialog but for feed results, with the same AppCompatActivity cast.
     */
    private void showFeedSearchDialog() {
        SearchResultsSheet sheet = SearchResultsSheet.newInstance(searchEditor.getText().toString());
        sheet.show(((AppCompatActivity) context).getSupportFragmentManager(), SearchResultsSheet.TAG);
    }

    /**
     * Clearing hasMorePages before the load makes loadChannels send its default cursor values into
     * the emptied adapter.
     */
    private void refreshChannels() {
        loadGeneration++;
        hasMorePages = false;
        channelAdapter.clear();
        loadChannels(true);
    }

    /**
     * The adapter is cleared before the request, so rows from the previous query are gone while
     * the new one runs.
     */
    private void searchChannels() {
        channelSearchAdapter.clear();
        ChannelSearch.search(context, searchEditor.getText().toString(), 0, 4,
                new ChannelSearch.ChannelSearchCallback() {
                    @Override
                    public void onResults(boolean hasMore, int totalCount, ArrayList<Channel> channels) {
                        channelSearchDone = true;
                        // The more button appears only when further matches exist. Its listener is
                        // reattached on every result.
                        if (hasMore) {
                            moreChannelsButton.setVisibility(View.VISIBLE);
                            moreChannelsButton.setOnClickListener(v -> showChannelSearchDialog());
                        } else {
                            moreChannelsButton.setVisibility(View.GONE);
                        }
                        if (channels.size() > 0) {
                            channelSearchAdapter.setChannels(channels);
                            channelSearchResultsContainer.setVisibility(View.VISIBLE);
                            channelResultsFound = true;
                        } else {
                            channelSearchResultsContainer.setVisibility(View.GONE);
                            channelResultsFound = false;
                        }
                        // Only the callback that arrives second finishes the search. For example,
                        // with feeds found and no channels, the spinner hides and the empty image
                        // stays hidden because hasAnyResults is true.
                        if (feedSearchDone) {
                            searchingIndicator.setVisibility(View.GONE);
                            if (!channelResultsFound && !hasAnyResults) emptyImage.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    /**
     * Feed half of a search, mirroring searchChannels. Its result alone sets hasAnyResults.
     */
    private void searchFeeds() {
        feedSearchAdapter.clearFeeds();
        FeedSearch.search(context, searchEditor.getText().toString(), 0, 4, new FeedSearch.FeedSearchCallback() {
            @Override
            public void onResults(boolean hasMore, int totalCount, ArrayList<FeedItem> feeds) {
                feedSearchDone = true;
                if (hasMore) {
                    moreFeedsButton.setVisibility(View.VISIBLE);
                    moreFeedsButton.setOnClickListener(v -> showFeedSearchDialog());
                } else {
                    moreFeedsButton.setVisibility(View.GONE);
                }
                if (feeds.size() > 0) {
                    feedSearchAdapter.setFeeds(feeds);
                    feedSearchResultsContainer.setVisibility(View.VISIBLE);
                    hasAnyResults = true;
                } else {
                    feedSearchResultsContainer.setVisibility(View.GONE);
                    hasAnyResults = false;
                }
                // If the channel search already finished, this is the last callback, so it settles
                // the spinner and the empty image.
                if (channelSearchDone) {
                    searchingIndicator.setVisibility(View.GONE);
                    if (!channelResultsFound && !hasAnyResults) emptyImage.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * The load-more callback fetches the next page while hasMorePages is set. Otherwise it calls
     * finishLoading so the adapter is not left in a loading state.
     */
    private void setupChannelList() {
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        channelRecyclerView.setLayoutManager(layoutManager);
        channelRecyclerView.setHasFixedSize(true);
        channelAdapter = new PagedChannelAdapter(context, channelRecyclerView, () -> {
            if (hasMorePages) {
                loadChannels(false);
            } else {
                channelAdapter.finishLoading();
            }
        });
        channelRecyclerView.setAdapter(channelAdapter);
    }

    private void setupChannelSearchResults() {
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        channelSearchResults.setLayoutManager(layoutManager);
        channelSearchResults.setHasFixedSize(true);
        channelSearchAdapter = new ChannelAdapter(context);
        channelSearchResults.setAdapter(channelSearchAdapter);
    }

    private void setupFeedSearchResults() {
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        feedSearchResults.setLayoutManager(layoutManager);
        feedSearchResults.setHasFixedSize(true);
        feedSearchAdapter = new FeedListAdapter(context);
        feedSearchResults.setAdapter(feedSearchAdapter);
    }

    /**
     * The stored context feeds every adapter, request and AppCompatActivity cast, so it must be
     * set before onCreateView runs.
     */
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_channel_explore, container, false);
        channelsContainer = (LinearLayout) view.findViewById(R.id.channels_container);
        searchResultsContainer = (NestedScrollView) view.findViewById(R.id.search_results_container);
        channelSearchResultsContainer = (LinearLayout) view.findViewById(R.id.channel_search_results_container);
        feedSearchResultsContainer = (LinearLayout) view.findViewById(R.id.feed_search_results_container);
        searchingIndicator = (SpinKitView) view.findViewById(R.id.searching);
        emptyImage = (ImageView) view.findViewById(R.id.list_is_empty);
        // SwipeRefreshLayout
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh_layout);
        // Setup refresh listener which triggers new data loading
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        swipeRefreshLayout.setOnRefreshListener(this::refreshChannels);
        // Sort by
        sortContainer = (LinearLayout) view.findViewById(R.id.sort_container);
        sortChipGroup = (ChipGroup) view.findViewById(R.id.sort_by_chip_group);
        sortChipGroup.setOnCheckedChangeListener((group, checkedId) -> {
            final Chip chip = sortChipGroup.findViewById(checkedId);
            // Every chip is made clickable again except the checked one, so tapping the selected
            // chip cannot uncheck it.
            if (chip != null) {
                for (int i = 0; i < sortChipGroup.getChildCount(); i++) {
                    sortChipGroup.getChildAt(i).setClickable(true);
                }
                chip.setClickable(false);
            }
            // The sort order follows the position of the checked chip
            final int chipId = group.indexOfChild(chip);
            // Index 1 selects followers and index 0 selects update_date. Any other index, such as
            // -1 when chip is null, leaves sortField unchanged, but the list is still refreshed
            // below.
            switch (chipId) {
                case 0:
                    sortField = "update_date";
                    break;
                case 1:
                    sortField = "followers";
                    break;
            }
            refreshChannels();
        });
        // clear button
        clearButton = (ImageButton) view.findViewById(R.id.clear);
        // Leaves search mode: the editor is emptied and the channel list and sort chips return,
        // while the search results stay loaded but hidden.
        clearButton.setOnClickListener(v -> {
            clearButton.setVisibility(View.GONE);
            sortContainer.setVisibility(View.VISIBLE);
            searchEditor.getText().clear();
            searchResultsContainer.setVisibility(View.GONE);
            channelsContainer.setVisibility(View.VISIBLE);
        });
        // search bar
        searchEditor = (EditText) view.findViewById(R.id.search_editor);
        searchEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                // Typing hides the sort chips and shows the clear button. Emptying the field only
                // hides the clear button, so the chips come back only through the clear button's
                // listener.
                if (text.toString().isEmpty()) {
                    clearButton.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                    sortContainer.setVisibility(View.GONE);
                }
            }
        });
        // Only the search action is consumed. Any other action returns false, so the editor's
        // default handling still runs.
        searchEditor.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (searchEditor.getText().toString().isEmpty()) {
                    UiUtils.showToast(getString(R.string.input_cannot_be_empty), Toast.LENGTH_SHORT);
                } else {
                    // Search mode is entered and both done flags are reset before the two searches
                    // start. Otherwise a callback could see the other flag left over from the
                    // previous query and end the spinner early.
                    searchResultsContainer.setVisibility(View.VISIBLE);
                    channelsContainer.setVisibility(View.GONE);
                    searchingIndicator.setVisibility(View.VISIBLE);
                    emptyImage.setVisibility(View.GONE);
                    channelSearchResultsContainer.setVisibility(View.GONE);
                    feedSearchResultsContainer.setVisibility(View.GONE);
                    channelSearchDone = false;
                    feedSearchDone = false;
                    searchChannels();
                    searchFeeds();
                }
                handled = true;
            }
            return handled;
        });
        // More channel search results
        moreChannelsButton = (MaterialButton) view.findViewById(R.id.more_channel_btn);
        // More feed search results
        moreFeedsButton = (MaterialButton) view.findViewById(R.id.more_feed_btn);
        // recycle view
        channelRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        setupChannelList();
        // setup channel search result listview
        channelSearchResults = (RecyclerView) view.findViewById(R.id.channel_search_results);
        setupChannelSearchResults();
        // setup feed search result listview
        feedSearchResults = (RecyclerView) view.findViewById(R.id.feed_search_results);
        setupFeedSearchResults();

        // channelAdapter and swipeRefreshLayout both exist by now, which loadChannels(true) needs.
        // The first page is fetched on every view creation.
        channelAdapter.clear();
        loadChannels(true);

        return view;
    }

}
