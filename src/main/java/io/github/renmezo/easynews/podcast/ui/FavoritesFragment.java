/*
 * Shows the user's favorite podcast entries in a two-column staggered grid, with an empty-state
 * image and a banner ad. onCreateView builds an adapter linked to the parent PodcastFragment and
 * fills it once. PodcastFragment.refreshFavorites calls loadFavorites again to reload it. When
 * ELer reports the user as logged out, the list is emptied and the empty image is shown.
 */
package io.github.renmezo.easynews.podcast.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.ads.AdLoader;
import io.github.renmezo.easynews.podcast.FavoritesStore;
import io.github.renmezo.easynews.adapter.PodcastListAdapter;

import java.util.Arrays;

public class FavoritesFragment extends Fragment {

    private RecyclerView recyclerView;
    private PodcastListAdapter adapter;
    private ImageView emptyView;
    private Context context;
    private FrameLayout adContainer;

    @Override
    public void onResume() {
        super.onResume();

        // context comes from onAttach, and adContainer from onCreateView.
        AdLoader.showBannerAd(context, adContainer);
    }

    /**
     * Both logged-in branches give the adapter the same list and differ only in the empty image:
     * zero entries show it, one or more hide it. Login state is read from the ELer singleton on
     * every call.
     */
    void loadFavorites() {
        if (ELer.getInstance().loggedIn) {
            String[] favoritesSet = FavoritesStore.getCategories(context);
            if (favoritesSet.length == 0) {
                adapter.setItems(Arrays.asList(favoritesSet));
                emptyView.setVisibility(View.VISIBLE);
            } else {
                adapter.setItems(Arrays.asList(favoritesSet));
                emptyView.setVisibility(View.GONE);
            }
        } else {
            // When logged out, the adapter gets an empty list, so entries from an earlier login
            // are cleared.
            adapter.setItems(Arrays.asList(new String[0]));
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_podcast_favorites, container, false);

        recyclerView = root.findViewById(R.id.recyclerview);
        emptyView = root.findViewById(R.id.list_is_empty);

        // The cast requires this fragment to live inside PodcastFragment's pager, because that is
        // its parent fragment there.
        adapter = new PodcastListAdapter(getContext(), (PodcastFragment) getParentFragment());
        // Two columns, scrolling vertically. setHasFixedSize tells the list that item changes do
        // not alter its own size.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        adContainer = root.findViewById(R.id.fl_adplaceholder);

        loadFavorites();
        return root;
    }
}
