/*
 * Wires MainActivity's toolbar, drawer, navigation menu and header views into the activity's own
 * fields, and keeps the floating buttons in step with the current menu index. setupDrawer assigns
 * toolbar, drawerLayout, navigationView and the header views, so it has to run before the other
 * helpers that read them. A tap on a menu item goes to NavigationRouter. A tap on the header
 * profile image records the current index in MainActivity.navHistory, then switches to index 16
 * and opens the account or login screen. updateTopBarVisibility reads activity.selectedIndex, so
 * callers set that index first.
 */
package io.github.renmezo.easynews.ui.activity.main;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.internal.NavigationMenuView;
import com.google.android.material.navigation.NavigationView;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.info.UiThread;

class DrawerHelper {

    static void setupDrawer(MainActivity activity) {
        activity.toolbar = activity.findViewById(R.id.toolbar);
        activity.setSupportActionBar(activity.toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        activity.drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // The toggle is also added as a drawer listener so it follows the drawer's slide and open
        // state, not only toolbar clicks.
        activity.drawerToggle = new ActionBarDrawerToggle(
                activity, activity.drawerLayout, activity.toolbar,
                R.string.drawer_open_desc, R.string.drawer_close_desc);

        activity.drawerLayout.addDrawerListener(activity.drawerToggle);

        activity.navigationView = (NavigationView) activity.findViewById(R.id.nav_view);

        if (activity.navigationView != null) {
            // The first child of the NavigationView is cast to its internal menu list, and only
            // its vertical scrollbar is hidden.
            NavigationMenuView navigationMenuView = (NavigationMenuView) activity.navigationView.getChildAt(0);
            if (navigationMenuView != null) {
                navigationMenuView.setVerticalScrollBarEnabled(false);
            }
        }

        activity.navigationView.inflateMenu(R.menu.drawer_view);
        activity.navigationView.setNavigationItemSelectedListener(item -> {
            NavigationRouter.onNavigationItemSelected(activity, item);
            return true;
        });

        // When the update check calls back, the item at menu position 18 is made visible. The
        // position follows the order in drawer_view, so reordering that menu changes which item
        // appears.
        UiThread.checkForUpdate(() -> activity.navigationView.getMenu().getItem(18).setVisible(true));

        activity.navHeaderView = (RelativeLayout) activity.navigationView.getHeaderView(0);
        activity.navHeaderImage = activity.navHeaderView.findViewById(R.id.nav_header_image);
        activity.profileImage = activity.navHeaderView.findViewById(R.id.profile_image);
        // The current index is pushed before it is overwritten, so back navigation can return to
        // the screen that was showing.
        activity.profileImage.setOnClickListener(v -> {
            MainActivity.navHistory.push(activity.selectedIndex);

            // 16 matches the selectedIndex that NavigationRouter assigns for nav_account, so both
            // paths leave the same state.
            activity.navigationView.getMenu().getItem(16).setChecked(true);
            activity.selectedIndex = 16;
            updateTopBarVisibility(activity);
            if (ELer.getInstance().loggedIn) {
                MainActivityNavigator.openAccount(activity, false);
            } else {
                MainActivityNavigator.openLogin(activity);
            }
            activity.drawerLayout.closeDrawers();
        });
        activity.profileInfoLayout = activity.navHeaderView.findViewById(R.id.profile_info);
        activity.userNameView = activity.navHeaderView.findViewById(R.id.user_name);
        activity.reputationView = activity.navHeaderView.findViewById(R.id.reputation);
        activity.coinsView = activity.navHeaderView.findViewById(R.id.elercoins);
        activity.vipBadge = activity.navHeaderView.findViewById(R.id.is_vip);
    }

    /**
     * All three floating buttons are hidden first, and then at most one is shown. For index 2 the
     * lessons button shows, for index 6 the playlist button shows, and for any other index all
     * stay hidden. No index shows the radio button here.
     */
    static void updateTopBarVisibility(MainActivity activity) {
        activity.getPlaylistFab().setVisibility(View.GONE);
        activity.getRadioFab().setVisibility(View.GONE);
        activity.getLessonsFab().setVisibility(View.GONE);
        switch (activity.selectedIndex) {
            case 2:
                activity.getLessonsFab().setVisibility(View.VISIBLE);
                break;
            case 6:
                activity.getPlaylistFab().setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    static void setActivityTitle(MainActivity activity, String title) {
        activity.toolbar.setTitle(title);
    }
}
