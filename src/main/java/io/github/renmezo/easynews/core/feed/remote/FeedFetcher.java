/*
 * One whole feed (content, metadata and buttons as the server keeps them) by its channel and id, and the
 * report of a feed ({feed_id, url, title, reason}), both with the app's API token.
 */
package io.github.renmezo.easynews.core.feed.remote;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both calls go through send, which adds the bearer header. Both first wait for
 * TokenManager.withToken.
 */
public class FeedFetcher {

    public interface FeedFetchCallback {
        void onFeedFetched(FeedItem feed);
    }

    public interface FeedbackCallback {
        void onError();

        void suc();
    }

    /**
     * An answer without "id" is treated as a service error and shown as a toast. The callback is
     * then not called.
     */
    public static void fetch(Context context, String channelId, String feedId, FeedFetchCallback callback) {
        String url = ApiConfig.apiBaseUrl + "/feed?channel_id=" + Uri.encode(channelId) + "&feed_id=" + Uri.encode(feedId);
        TokenManager.withToken(context, () -> send(Request.Method.GET, url, null, context, response -> {
            if (response.has("id")) {
                // Wraps the single object in an array so FeedParser can be reused. A null result,
                // or a finishing activity, means no callback.
                ArrayList<FeedItem> feeds = FeedParser.parseFeeds(new JSONArray().put(response));
                if (feeds != null && !((Activity) context).isFinishing()) {
                    callback.onFeedFetched(feeds.get(0));
                }
            } else {
                UiUtils.showToast(UiUtils.getString2(R.string.service_error_T_api), Toast.LENGTH_SHORT);
            }
        }, () -> UiUtils.showToast(UiUtils.getString2(R.string.network_unavailable), Toast.LENGTH_SHORT)));
    }

    /**
     * The body is built before the token step. A failed put is only logged, and the body is sent
     * with the fields already set.
     */
    public static void sendReport(Context context, String feedId, String url, String title, String reason,
                                  FeedbackCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("feed_id", feedId);
            body.put("url", url);
            body.put("title", title);
            body.put("reason", reason);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TokenManager.withToken(context, () -> send(Request.Method.POST, ApiConfig.apiBaseUrl + "/feed/report", body, context, response -> {
            // Success only when "type" is "ok". A missing type reads as "" and goes to onError.
            if (response.optString("type").equals("ok")) {
                callback.suc();
            } else {
                callback.onError();
            }
        }, callback::onError));
    }

    interface ResponseHandler {
        void handle(JSONObject response);
    }

    /**
     * getHeaders reads AuthManager.getIpa when Volley asks for the headers, so the value is the
     * one current at send time. Failures of any kind run onFailure without the error details.
     */
    private static void send(int method, String url, JSONObject body, Context context, ResponseHandler handler,
                             Runnable onFailure) {
        JsonObjectRequest request = new JsonObjectRequest(method, url, body, handler::handle, error -> onFailure.run()) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + AuthManager.getIpa(context));
                return headers;
            }
        };
        ELer.getRequestQueue().add(request);
    }
}
