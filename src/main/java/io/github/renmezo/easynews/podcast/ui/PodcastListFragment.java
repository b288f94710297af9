/*
 * Shows a paged podcast list driven by a sort key and a category, with pull-to-refresh, a category
 * sheet, sort chips and a search dialog. loadPodcasts requests the first page and stores the
 * server's has-more flag; scrolling then reaches the adapter's load-more listener, which pages on
 * from the last loaded item. Refresh, sort and category changes clear the adapter and the flag
 * before loading again, while search replaces the list with a one-shot fetch whose results never
 * page. The context saved in onAttach feeds every request, and the casts require a MainActivity
 * host and a PodcastFragment parent.
 */
package io.github.renmezo.easynews.podcast.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.adapter.PodcastListAdapter2;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.podcast.FavoritesStore;
import io.github.renmezo.easynews.podcast.Podcast;
import io.github.renmezo.easynews.podcast.PodcastApi;
import io.github.renmezo.easynews.network.PodcastFetcher;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;
import io.github.renmezo.easynews.ui.search.SearchDialog;

import java.util.ArrayList;
import java.util.List;

public class PodcastListFragment extends Fragment {
    private Context context;

    private MaterialCardView searchBarCard;
    private RelativeLayout searchTextBar;
    private Chip searchTextChip;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    PodcastListAdapter2 adapter;
    /**
     * Set from the first-page response and cleared before each load-more request, so a second
     * scroll event that arrives before the reply ends the loading state instead of sending a
     * duplicate request.
     */
    boolean hasMore;
    private ChipGroup sortChipGroup;

    private Chip categoryChip;

    /**
     * Sent with every list request; the sort chips switch it between "create_date" and
     * "favorites".
     */
    private String sortKey = "create_date";
    /**
     * Empty until a category is picked; it then holds the picked key with underscores turned into
     * plus signs.
     */
    private String category = "";
    private LinearLayout kitsContainer;

    /**
     * The query is only displayed in the search chip; the fetch itself receives the languages
     * list. Results are added with has-more false and hasMore stays false, so search results never
     * page; pull-to-refresh or the clear button restores the normal list.
     */
    private void searchPodcasts(String query, ArrayList<String> languages) {
        swipeRefreshLayout.setRefreshing(true);

        hasMore = false;
        adapter.clearAll();

        searchTextBar.setVisibility(View.VISIBLE);
        kitsContainer.setVisibility(View.GONE);
        searchTextChip.setText(query);

        PodcastFetcher.loadPodcasts(context, languages, new PodcastFetcher.PodcastListCallback() {
            @Override
            public void onPodcastsLoaded(List<Podcast> podcasts) {
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                adapter.addItems(podcasts, false);
            }
        });

    }

    /**
     * Clearing the items first matters because load-more reads its paging values from the last
     * item in the adapter.
     */
    private void reloadPodcasts() {
        hasMore = false;
        adapter.clearAll();

        loadPodcasts();
    }

    private void setupRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        // The adapter receives the parent fragment cast to PodcastFragment, so this fragment must
        // be hosted inside one.
        adapter = new PodcastListAdapter2(context,
                ((PodcastFragment) getParentFragment()), recyclerView, new PodcastListAdapter2.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (hasMore) {
                    hasMore = false;
                    // Pages on from the last loaded item by passing its url, favorites count and
                    // create date; the response is handled by PodcastListCallback.
                    PodcastApi.listPodcasts(context,
                            sortKey,
                            category,
                            adapter.getItems().get(adapter.getItems().size() - 1).getUrl(),
                            adapter.getItems().get(adapter.getItems().size() - 1).getFavorites(),
                            adapter.getItems().get(adapter.getItems().size() - 1).getCreateDate(),
                            new PodcastListCallback(PodcastListFragment.this));
                } else {
                    // Either no more pages or a request is already pending, so only the loading
                    // state is ended.
                    adapter.finishLoading();
                }
            }
        });

        recyclerView.setAdapter(adapter);
    }

    void loadPodcasts() {
        // Only logged-in users get the categories stored in FavoritesStore passed to the adapter
        // as favourite ids.
        if (ELer.getInstance().loggedIn) {
            String[] lastReadPlayStns = FavoritesStore.getCategories(context);
            adapter.setFavoriteIds(lastReadPlayStns);
        }

        adapter.startLoading();

        swipeRefreshLayout.setRefreshing(true);

        // First page: the empty url, -1 and 0 take the places of the last item's paging values
        // that load-more sends.
        PodcastApi.listPodcasts(context, sortKey, category, "",
                -1, 0, new PodcastApi.PodcastListListener() {
                    @Override
                    public void onPodcasts(boolean hasMore, List<Podcast> newContents) {

                        if (swipeRefreshLayout.isRefreshing()) {
                            swipeRefreshLayout.setRefreshing(false);
                        }

                        // The callback parameter shadows the field, so the outer field is named
                        // explicitly.
                        PodcastListFragment.this.hasMore = hasMore;

                        adapter.addItems(newContents, hasMore);

                        adapter.finishLoading();
                    }

                });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Retrieve new inflater with  theme applied via context theme wrapper
        inflater  =  inflater.cloneInContext(new ContextThemeWrapper(getActivity(), UiUtils.getThemeResourceId()));
        View view = inflater.inflate(R.layout.fragment_podcast_list, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);

        // The adapter is built before the swipe layout is looked up; this works because
        // setupRecyclerView touches only the recycler view.
        setupRecyclerView();

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh_layout);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // Refresh leaves search mode: it hides the search chip bar, shows the filter kits again
        // and reloads with the current sort and category.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            searchTextBar.setVisibility(View.GONE);
            kitsContainer.setVisibility(View.VISIBLE);

            reloadPodcasts();
        });

        searchBarCard = view.findViewById(R.id.search_bar);
        searchBarCard.setOnClickListener(v -> {
            // The context is cast to MainActivity for its fragment manager; the dialog hands the
            // query and languages back to searchPodcasts.
            SearchDialog.newInstance(this::searchPodcasts).show(((MainActivity) context).getSupportFragmentManager(),
                    SearchDialog.TAG);
        });

        categoryChip = view.findViewById(R.id.category);
        categoryChip.setOnClickListener((v) -> {
            PodcastCategoriesSheet sheet = new PodcastCategoriesSheet();

            sheet.setListener((category) -> {
                categoryChip.setText(FavoritesStore.getCategoryName(context, category));
                // For example a key a_b is stored as a+b, the form later sent with list requests,
                // while the chip shows the name looked up from the raw key.
                this.category = category.replace("_", "+");
                ;
                // Ends any loading state left from an earlier page before the list is cleared and
                // reloaded.
                adapter.finishLoading();

                hasMore = false;
                adapter.clearAll();

                loadPodcasts();

            });

            sheet.show(((MainActivity) context).getSupportFragmentManager(), PodcastCategoriesSheet.TAG);
        });

        kitsContainer = view.findViewById(R.id.kits_container);

        sortChipGroup = view.findViewById(R.id.sort_by_chip_group);

        // Sort by listener
        sortChipGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // The checked chip is made unclickable so tapping it again cannot uncheck it, and
            // every other chip becomes clickable again.
            Chip checkedChip = (Chip) sortChipGroup.findViewById(checkedId);
            if (checkedChip != null) {
                for (int i = 0; i < sortChipGroup.getChildCount(); i++) {
                    sortChipGroup.getChildAt(i).setClickable(true);
                }
                checkedChip.setClickable(false);
            }

            // Chip position picks the key; with no checked chip indexOfChild(null) gives -1, which
            // matches no case, so the key stays as it was but the list still reloads.
            switch (group.indexOfChild(checkedChip)) {
                case 0:
                    sortKey = "create_date";
                    break;
                case 1:
                    sortKey = "favorites";
                    break;
            }

            reloadPodcasts();

        });


        // --- Search Chip
        searchTextBar = view.findViewById(R.id.search_text_bar);
        ImageButton clearBtn = view.findViewById(R.id.clear);
        clearBtn.setOnClickListener(v -> {
            searchTextBar.setVisibility(View.GONE);
            kitsContainer.setVisibility(View.VISIBLE);

            reloadPodcasts();
        });

        searchTextChip = view.findViewById(R.id.search_text);


        // Runs last because it uses the adapter and the swipe layout, and the handlers it can
        // trigger rely on the search bar, chip and kits container found above.
        loadPodcasts();
        return view;
    }



}
