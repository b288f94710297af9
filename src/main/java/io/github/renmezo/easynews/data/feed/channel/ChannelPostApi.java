/*
 * A channel's posts, all or those of one tag (tag ""), newest first, a page at a time from the last post
 * held (its id and publication time; "" and 0 for the first page), with the app's API token.
 */
package io.github.renmezo.easynews.data.feed.channel;

import android.content.Context;
import android.net.Uri;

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
        TokenManager.withToken(context, () -> HomeFeedsApi.requestFeeds(context, url, AuthManager.getIpa(context), callback::onResults));
    }
}
