/*
 * Hosts a bottom navigation bar and puts one of three fragments into the content area:
 * HomeFeedsFragment at position 0, ChannelExploreFragment at 1 and FavoriteChannelsFragment at 2.
 * Each switch builds a new fragment instance, so the shown tab runs its onCreateView and loads its
 * data again.
 */
package io.github.renmezo.easynews.channel.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import io.github.renmezo.easynews.R;

public class ChannelsFragment extends Fragment {
    private BottomNavigationView bottomNavigation;

    private void setupBottomNavigation() {
        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // Menu items map to tab positions out of menu order: explore is 1, favorite is 2
                // and home is 0. An unknown item id matches no case but is still checked below.
                switch (item.getItemId()) {
                    case R.id.action_explore:
                        showTab(1);
                        break;
                    case R.id.action_favorite:
                        showTab(2);
                        break;
                    case R.id.action_home:
                        showTab(0);
                        break;
                }
                // Returning false means the bar does not select the item itself, so it is checked
                // here by hand.
                item.setChecked(true);
                return false;
            }
        });
    }

    /**
     * Positions outside 0 to 2 match no case and add no fragment.
     */
    public void showTab(final int position) {
        final FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        switch (position) {
            case 0:
                ft.replace(R.id.content, new HomeFeedsFragment(), HomeFeedsFragment.TAG);
                ft.commit();
                break;
            case 1:
                ft.replace(R.id.content, new ChannelExploreFragment(), ChannelExploreFragment.TAG);
                ft.commit();
                break;
            case 2:
                ft.replace(R.id.content, new FavoriteChannelsFragment(), FavoriteChannelsFragment.TAG);
                ft.commit();
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_channel, container, false);
        // bottom navigation
        bottomNavigation = (BottomNavigationView) view.findViewById(R.id.bottom_navigation);
        setupBottomNavigation();
        // Home is the tab shown each time this view is created.
        showTab(0);
        return view;
    }
}
