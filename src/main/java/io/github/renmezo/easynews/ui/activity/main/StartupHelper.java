/*
 * Prepares MainActivity's content and drawer header when the activity starts or comes back. It
 * chooses the first fragment from the playback manager's playlist type, shows the fragment for the
 * saved index again, and fills the header with the date, an image and the day's almanac text
 * fetched over the network. restoreSelectedFragment and reselectCurrentFragment each build and
 * commit their own transaction. Both then use selectedIndex as a menu position to check the item
 * and set the title, so setupDrawer must have run before them. showDateAndKoyomi adds a request to
 * ELer's queue and updates koyomiView when the answer arrives.
 */
package io.github.renmezo.easynews.ui.activity.main;

import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.channel.ui.ChannelsFragment;
import io.github.renmezo.easynews.lessonsheet.LessonsFragment;
import io.github.renmezo.easynews.player.PlaylistFragment;
import io.github.renmezo.easynews.podcast.ui.PodcastFragment;
import io.github.renmezo.easynews.api.message.ApiConfig;
import io.github.renmezo.easynews.api.message.DateUtils2;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.core.player.PlaybackManager;
import io.github.renmezo.easynews.network.requests.KoyomiRequest;

import java.util.List;

class StartupHelper {

    static void restoreSelectedFragment(MainActivity activity) {
        activity.transaction = activity.getSupportFragmentManager().beginTransaction();
        activity.transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);

        // Type 2 opens the podcast screen in mode 1 at index 1, type 9 opens lessons at 2, and
        // type 1 opens the playlist at 6. Any other type opens channels at 0. Each case commits
        // its own transaction.
        switch (PlaybackManager.getPlaylistType()) {
            case 2:
                activity.transaction.replace(R.id.content, PodcastFragment.newInstance(1),
                        activity.getString(R.string.radio));
                activity.transaction.commit();
                activity.selectedIndex = 1;
                break;
            case 9:
                activity.transaction.replace(R.id.content, new LessonsFragment(),
                        activity.getString(R.string.lessons));
                activity.transaction.commit();
                activity.selectedIndex = 2;
                break;
            case 1:
                activity.transaction.replace(R.id.content, new PlaylistFragment(),
                        activity.getString(R.string.playlist));
                activity.transaction.commit();
                activity.selectedIndex = 6;
                break;
            default:
                activity.transaction.replace(R.id.content, new ChannelsFragment(),
                        activity.getString(R.string.channels));
                activity.transaction.commit();
                activity.selectedIndex = 0;
                break;
        }

        // selectedIndex is used as a menu position here, so these index values have to match the
        // order of the drawer menu.
        MenuItem item = activity.navigationView.getMenu().getItem(activity.selectedIndex);
        item.setChecked(true);
        activity.setTitle(item.getTitle());
        DrawerHelper.updateTopBarVisibility(activity);
    }

    /**
     * Skipping the memory cache makes each call fetch the configured header image again. The
     * nav_header drawable is shown until that image arrives.
     */
    static void loadNavHeaderImage(MainActivity activity) {
        if (activity.navigationView != null) {
            RequestCreator requestCreator = Picasso.get().load(ApiConfig.sideMenuImageUrl);
            requestCreator.memoryPolicy(MemoryPolicy.NO_CACHE);
            requestCreator.placeholder(R.drawable.nav_header);
            requestCreator.fit();
            requestCreator.centerCrop();
            requestCreator.into(activity.navHeaderImage);
        }
    }

    /**
     * Unlike onNavigationItemSelected, this leaves the history and the spinner alone and commits
     * at once. showFragmentForItem sets selectedIndex to the value the item already maps to.
     */
    static void reselectCurrentFragment(MainActivity activity) {
        activity.transaction = activity.getSupportFragmentManager().beginTransaction();
        activity.transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        MenuItem item = activity.navigationView.getMenu().getItem(activity.selectedIndex);
        NavigationRouter.showFragmentForItem(activity, item);
        item.setChecked(true);
        activity.setTitle(item.getTitle());
        DrawerHelper.updateTopBarVisibility(activity);
        activity.transaction.commit();
    }

    static void showDateAndKoyomi(MainActivity activity) {
        TextView dateView = activity.navHeaderView.findViewById(R.id.date);
        dateView.setText(DateUtils2.getJapaneseDateString());
        loadNavHeaderImage(activity);
        // The theme's primary colour fills the header background behind the local nav_header
        // image.
        final int primaryColor = UiUtils.getThemeColor(activity, "primarycolor");
        activity.navHeaderImage.setBackgroundColor(primaryColor);
        activity.navHeaderImage.setImageResource(R.drawable.nav_header);
        activity.koyomiView = activity.navHeaderView.findViewById(R.id.koyomi);
        KoyomiRequest koyomiRequest =
                new KoyomiRequest(ApiConfig.koyomiUrl, koyomi -> {

                    // The current date is split into three numbers and passed in that order. A
                    // null result hides the almanac line.
                    int[] dateData = DateUtils2.getCurrentDateParts();
                    List<String> koyomiInfo = koyomi.getDayInfo(dateData[0], dateData[1], dateData[2]);
                    if (koyomiInfo != null) {
                        // At most two entries are shown, joined by a line break. For ["A","B","C"]
                        // the text is "A\nB".
                        String koyomiText = koyomiInfo.get(0);
                        if (koyomiInfo.size() >= 2) {
                            koyomiText += "\n" + koyomiInfo.get(1);
                        }
                        activity.koyomiView.setText(koyomiText);
                        activity.koyomiView.setVisibility(View.VISIBLE);
                    } else {
                        activity.koyomiView.setVisibility(View.GONE);
                    }
                }, error -> Log.w(MainActivity.TAG, "failed to fetch koyomi data"));
        ELer.getInstance().addToRequestQueue(koyomiRequest);
    }
}
