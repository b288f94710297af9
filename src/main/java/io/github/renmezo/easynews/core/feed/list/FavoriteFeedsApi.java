/*
 * The favourite feeds: the posts of the channels the user follows, newest first, a page at a time as
 * the home feeds are, with the user's session. Without a login there are none.
 */
package io.github.renmezo.easynews.core.feed.list;

import android.content.Context;
import android.widget.Toast;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.account.api.LoginChecker;
import io.github.renmezo.easynews.api.message.ApiConfig;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.preferences.NetworkUtils;

import java.util.ArrayList;

public class FavoriteFeedsApi {

    public interface FavoriteFeedsCallback extends HomeFeedsApi.HomeFeedsCallback {
    }

    public static void fetchFavoriteFeeds(Context context, String lastId, String lastDate, long lastTimestamp,
                                          FavoriteFeedsCallback callback) {
        String url = ApiConfig.apiBaseUrl + "/feeds/favorite?" + HomeFeedsApi.cursor(lastId, lastDate, lastTimestamp);
        if (!ELer.getInstance().loggedIn) {
            callback.onFeedsLoaded(false, new ArrayList<>());
        } else if (LoginChecker.isSessionExpiringSoon(context)) {
            LoginChecker.ensureSession(context, new LoginChecker.LoginCallback() {
                @Override
                public void suc() {
                    HomeFeedsApi.requestFeeds(context, url, NetworkUtils.getSessionId(context), callback);
                }

                @Override
                public void err(String message) {
                    UiUtils.showToast(message, Toast.LENGTH_SHORT);
                }
            });
        } else {
            HomeFeedsApi.requestFeeds(context, url, NetworkUtils.getSessionId(context), callback);
        }
    }
}
