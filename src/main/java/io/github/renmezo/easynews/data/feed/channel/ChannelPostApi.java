/*
 * A channel's posts, all or those of one tag (tag ""), newest first, a page at a time from the last post
 * held (its id and publication time; "" and 0 for the first page), with the app's API token.
 */
package io.github.renmezo.easynews.data.feed.channel;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.api.message.ApiConfig;
import io.github.renmezo.easynews.core.feed.list.HomeFeedsApi;
import io.github.renmezo.easynews.f.feed.FeedItem;
import io.github.renmezo.easynews.preferences.AuthManager;
import io.github.renmezo.easynews.token.TokenManager;

import java.util.ArrayList;

public class ChannelPostApi {

    public interface EpisodesCallback {
        void onResults(boolean hasMore, ArrayList<FeedItem> feeds);
    }

    public static void fetchEpisodes(Context context, String channelId, String tag, String lastGuid, long lastPubDate,
                                     EpisodesCallback callback) {
        String url = ApiConfig.apiBaseUrl + "/channel/posts?channel_id=" + Uri.encode(channelId) + "&tag=" + Uri.encode(tag)
                + "&feed_id=" + Uri.encode(lastGuid) + "&pub_time=" + lastPubDate;
        if (TokenManager.isTokenValid(context)) {
            TokenManager.fetchToken(context, new TokenManager.TokenCallback() {
                @Override
                public void suc() {
                    HomeFeedsApi.requestFeeds(context, url, AuthManager.getIpa(context), callback::onResults);
                }

                @Override
                public void onError() {
                    Toast.makeText(context, context.getString(R.string.service_error_T_api), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            HomeFeedsApi.requestFeeds(context, url, AuthManager.getIpa(context), callback::onResults);
        }
    }
}
