/*
 * Hosts three podcast pages in a ViewPager kept in step with a bottom navigation bar: the list at
 * 0, the player at 1 and favorites at 2. newInstance stores the starting page, and onCreateView
 * calls setupViewPager to attach the adapter and select that page. The adapter reports
 * POSITION_NONE for every page, so each notifyDataSetChanged rebuilds all pages. showPodcast uses
 * this to recreate the player page with the chosen podcast. The refresh methods reach the live
 * child pages through instantiateItem and call their reload methods.
 */
package io.github.renmezo.easynews.podcast.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.podcast.Podcast;

public class PodcastFragment extends Fragment {

    public ViewPager viewPager;
    private BottomNavigationView bottomNavigation;
    private int currentPage;
    private PodcastPagerAdapter pagerAdapter;

    private void setupViewPager() {
        pagerAdapter = new PodcastPagerAdapter(getChildFragmentManager());

        viewPager.setAdapter(pagerAdapter);
        // A limit of 2 keeps all three pages alive whichever page is shown, so the refresh methods
        // usually find existing fragments.
        viewPager.setOffscreenPageLimit(2);
        // The page index must be 0–2, matching both the pages and the menu items.
        selectPage(getArguments().getInt("page"));

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Swiping checks the menu item at the same index, which assumes the menu order
                // matches the page order.
                bottomNavigation.getMenu().getItem(position).setChecked(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        bottomNavigation.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_dashboard:
                                viewPager.setCurrentItem(0);
                                break;
                            case R.id.action_player:
                                viewPager.setCurrentItem(1);
                                break;
                            case R.id.action_favorite:
                                viewPager.setCurrentItem(2);
                                break;
                            default:
                                break;
                        }

                        item.setChecked(true);
                        // The item is checked by hand on the line before. Returning false tells
                        // the navigation view not to mark the selection itself.
                        return false;
                    }
                }
        );
    }

    public static PodcastFragment newInstance(int page) {
        PodcastFragment fragment = new PodcastFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The data-change notice runs before the page switch. Because of POSITION_NONE, it recreates
     * the pages first, and then the pager moves to the requested one.
     */
    private void selectPage(int pageIndex) {
        currentPage = pageIndex;
        pagerAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(currentPage);
        bottomNavigation.getMenu().getItem(currentPage).setChecked(true);
    }

    private Podcast podcastSelection;

    /**
     * The selection is stored before the rebuild, so getItem(1) constructs the player with this
     * podcast. Then the pager moves to the player page.
     */
    public void showPodcast(Podcast podcast) {
        podcastSelection = podcast;
        pagerAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(1);
    }

    public void refreshFavorites() {
        // instantiateItem returns the fragment already at that position, or creates one. The cast
        // depends on position 2 always being FavoritesFragment.
        if (viewPager.getAdapter() != null) {
            ((FavoritesFragment) viewPager.getAdapter().instantiateItem(viewPager, 2)).loadFavorites();
        }
    }

    public void refreshDashboard() {
        // Position 0 is always PodcastListFragment.
        if (viewPager.getAdapter() != null) {
            ((PodcastListFragment) viewPager.getAdapter().instantiateItem(viewPager, 0)).loadPodcasts();
        }
    }

    public void refreshPlayer(){
        // Position 1 is always PodcastPlayerFragment, with or without a selection.
        if (viewPager.getAdapter() != null) {
            ((PodcastPlayerFragment) viewPager.getAdapter().instantiateItem(viewPager, 1)).updateFavoriteState();
        }
    }

    public PodcastFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_podcast, container, false);
        viewPager = root.findViewById(R.id.viewPager);
        bottomNavigation = root.findViewById(R.id.bottom_navigation);

        setupViewPager();

        return root;
    }

    private class PodcastPagerAdapter extends FragmentStatePagerAdapter {

        private PodcastPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {

            switch (i) {
                case 0:
                    return new PodcastListFragment();
                case 1:
                    // With no selection yet, an empty player page is built.
                    if (podcastSelection != null)
                        return PodcastPlayerFragment.newInstance(podcastSelection);
                    else
                        return new PodcastPlayerFragment();
                case 2:
                    return new FavoritesFragment();
            }

            // This is not reached for positions 0–2, which getCount limits the pager to.
            return null;
        }

        @Override
        public int getItemPosition(Object object) {
            // Every page is treated as changed, so notifyDataSetChanged destroys and recreates all
            // of them. This drops their state but lets a new podcastSelection take effect.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

}
