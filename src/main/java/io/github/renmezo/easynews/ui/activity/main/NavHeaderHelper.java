/*
 * Keeps the drawer header and menu badges in line with the sign-in state: profile picture, name,
 * reputation, coins and VIP mark, the lessons update mark and the unread notification count.
 * refreshProfile is the combined entry point. It resets the header to the placeholder with info
 * hidden, and when logged in it fills the info and loads the saved avatar over the placeholder.
 * The badge methods take views from the menu items' action views, start an asynchronous fetch, and
 * change those views only when the callback arrives.
 */
package io.github.renmezo.easynews.ui.activity.main;

import android.view.View;
import android.widget.TextView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.lessonfavorite.LessonRepository;
import io.github.renmezo.easynews.user.UserProfile;
import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.preferences.UserLevel;
import io.github.renmezo.easynews.utils.notification.NotificationAPIUtils;

import java.io.File;

public class NavHeaderHelper {

    /**
     * The badge shows when the fetched latest update time is newer than the stored one. For
     * example, stored 100 and fetched 120 shows it, while stored 120 and fetched 120 hides it.
     */
    static void refreshLessonsBadge(MainActivity activity) {
        View badgeView = activity.navigationView.getMenu().findItem(R.id.nav_lessons).getActionView();
        LessonRepository.fetchLatestUpdatedTime(activity, courseLevel -> {
            long userLevel = UserLevel.getLessonLatestUpdatedTime(activity);
            if (userLevel >= courseLevel) {
                badgeView.setVisibility(View.GONE);
            } else {
                badgeView.setVisibility(View.VISIBLE);
            }
        });
    }

    public static void resetProfileImage(MainActivity activity) {
        RequestCreator requestCreator = Picasso.get().load(R.drawable.profile_placeholder);
        requestCreator.fit();
        requestCreator.centerCrop();
        requestCreator.into(activity.profileImage);
        activity.profileInfoLayout.setVisibility(View.GONE);
    }

    public static void loadSavedAvatar(MainActivity activity) {
        // The avatar is read from avatar.png in the app's files directory. If the file is absent
        // nothing is loaded, so the placeholder from resetProfileImage stays.
        File avatar = new File(activity.getFilesDir() + File.separator + "avatar.png");
        if (avatar.exists()) {
            RequestCreator requestCreator = Picasso.get().load(avatar);
            requestCreator.fit();
            requestCreator.centerCrop();
            // Skipping Picasso's memory cache means a file rewritten at the same path is read
            // again rather than served from an earlier decode.
            requestCreator.memoryPolicy(MemoryPolicy.NO_CACHE);
            requestCreator.into(activity.profileImage);
        }
    }

    public static void showUserInfo(MainActivity activity) {
        activity.profileInfoLayout.setVisibility(View.VISIBLE);
        UserProfile userProfile = NetworkUtils.getAccount(activity);
        // With no stored account, the info layout is still made visible, but the text views keep
        // whatever they held before.
        if (userProfile != null) {
            activity.userNameView.setText(userProfile.getName());
            String reputation = "" + userProfile.getReputation();
            activity.reputationView.setText(reputation);
            String coins = "" + userProfile.getCoins();
            activity.coinsView.setText(coins);
            // The VIP badge is hidden first and shown again only when NetworkUtils.isLoggedIn
            // reports true.
            activity.vipBadge.setVisibility(View.GONE);
            if (NetworkUtils.isLoggedIn(activity)) {
                activity.vipBadge.setVisibility(View.VISIBLE);
            }
        }
    }

    public static void refreshProfile(MainActivity activity) {
        // The reset runs first, so the logged-out path ends with the placeholder image and hidden
        // info rather than stale user data.
        resetProfileImage(activity);
        if (ELer.getInstance().loggedIn) {
            showUserInfo(activity);
            loadSavedAvatar(activity);
        }
    }

    public static void refreshNotificationBadge(MainActivity activity) {
        TextView messageView = activity.navigationView.getMenu().findItem(R.id.nav_notification)
                .getActionView().findViewById(R.id.messages_count);
        NotificationAPIUtils.GetNewNotificationNum(activity, new NotificationAPIUtils.OnNewNotificationNumGot() {
            @Override
            public void suc(int count) {
                // Zero hides the counter and any other count is shown as text, so 3 shows "3". The
                // error callback changes nothing, so the badge keeps its last state.
                if (count != 0) {
                    messageView.setVisibility(View.VISIBLE);
                    String text = "" + count;
                    messageView.setText(text);
                } else {
                    messageView.setVisibility(View.GONE);
                }
            }

            @Override
            public void err(String result) {
            }
        });
    }
}
