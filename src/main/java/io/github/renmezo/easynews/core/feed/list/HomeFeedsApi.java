/*
 * The home feeds (the public channels' posts, newest first), a page at a time from the last feed held
 * (its id, day and publication time; none for the first page), with the app's API token.
 * requestFeeds reads any such page ({has_next, feeds}) for the other feed lists.
 */
package io.github.renmezo.easynews.core.feed.list;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.api.message.ApiConfig;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.core.feed.feeds.FeedParser;
import io.github.renmezo.easynews.f.feed.FeedItem;
import io.github.renmezo.easynews.preferences.AuthManager;
import io.github.renmezo.easynews.token.TokenManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * The home and favourite feed lists share requestFeeds and cursor; they differ only in URL and
 * bearer token.
 */
public class HomeFeedsApi {

    public interface HomeFeedsCallback {
        void onFeedsLoaded(boolean hasMore, ArrayList<FeedItem> feeds);
    }

    /**
     * Waits for TokenManager.withToken before sending, then uses AuthManager.getIpa as the bearer
     * token.
     */
    public static void fetchHomeFeeds(Context context, String lastId, String lastDate, long lastTimestamp,
                                      HomeFeedsCallback callback) {
        String url = ApiConfig.apiBaseUrl + "/feeds/home?" + cursor(lastId, lastDate, lastTimestamp);
        TokenManager.withToken(context, () -> requestFeeds(context, url, AuthManager.getIpa(context), callback));
    }

    /**
     * Each value is URI-encoded so that characters such as & cannot break the query. For example,
     * cursor("42", "", 0) gives "feed_id=42&date=&pub_time=0".
     */
    static String cursor(String lastId, String lastDate, long lastTimestamp) {
        return "feed_id=" + Uri.encode(lastId) + "&date=" + Uri.encode(lastDate) + "&pub_time=" + lastTimestamp;
    }

    public static void requestFeeds(Context context, String url, String token, HomeFeedsCallback callback) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    try {
                        // A missing "has_next" counts as no next page.
                        boolean hasNext = response.has("has_next") && response.getBoolean("has_next");
                        ArrayList<FeedItem> feeds = new ArrayList<>();
                        if (response.has("feeds")) {
                            // The list becomes null if parsing fails, and that null is passed on
                            // to the callback.
                            feeds = FeedParser.parseFeeds(response.getJSONArray("feeds"));
                        }
                        // The cast requires the context to be an Activity. When it is finishing,
                        // the result is dropped and the callback never runs.
                        if (!((Activity) context).isFinishing()) {
                            callback.onFeedsLoaded(hasNext, feeds);
                        }
                    } catch (JSONException e) {
                        // A JSON error is only logged, and the callback is not called.
                        e.printStackTrace();
                    }
                },
                error -> UiUtils.showToast(UiUtils.getString2(R.string.network_unavailable), Toast.LENGTH_SHORT)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }
        };
        ELer.getRequestQueue().add(request);
    }
}
