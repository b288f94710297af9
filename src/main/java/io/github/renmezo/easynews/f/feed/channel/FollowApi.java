/*
 * Following a channel and leaving it, with the user's session: PUT /channel/follow or /channel/unfollow
 * {channel_id}. On an ok answer the account is fetched again, so its followed channels
 * (ChannelPrefs.getSavedChannels) show the change before suc runs.
 */
package io.github.renmezo.easynews.f.feed.channel;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.account.api.LoginChecker;
import io.github.renmezo.easynews.api.message.AccountCallback;
import io.github.renmezo.easynews.api.message.ApiConfig;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.user.AccountFetcher;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * follow and unfollow differ only in the path and the listener type. Both pass through send, which
 * may renew the session, and then request, which sends the PUT.
 */
public class FollowApi {

    public interface FollowListener {
        void err(String err);

        void suc();
    }

    public interface UnfollowListener {
        void err(String err);

        void suc();
    }

    /**
     * Adapts the listener to an AccountCallback. onComplete runs suc, and onError passes its
     * message on to err unchanged. unfollow does the same with its own listener.
     */
    public static void follow(Context context, String channelId, FollowListener listener) {
        send(context, "/channel/follow", channelId, new AccountCallback() {
            @Override
            public void onComplete() {
                listener.suc();
            }

            @Override
            public void onError(String message) {
                listener.err(message);
            }
        });
    }

    public static void unfollow(Context context, String channelId, UnfollowListener listener) {
        send(context, "/channel/unfollow", channelId, new AccountCallback() {
            @Override
            public void onComplete() {
                listener.suc();
            }

            @Override
            public void onError(String message) {
                listener.err(message);
            }
        });
    }

    /**
     * When the session expires soon, ensureSession runs first, and request is sent only from its
     * suc. If renewal fails, the callback gets that message and no PUT is sent. Otherwise the PUT
     * goes out at once.
     */
    private static void send(Context context, String path, String channelId, AccountCallback callback) {
        if (LoginChecker.isSessionExpiringSoon(context)) {
            LoginChecker.ensureSession(context, new LoginChecker.LoginCallback() {
                @Override
                public void suc() {
                    request(context, path, channelId, callback);
                }

                @Override
                public void err(String message) {
                    callback.onError(message);
                }
            });
        } else {
            request(context, path, channelId, callback);
        }
    }

    private static void request(Context context, String path, String channelId, AccountCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("channel_id", channelId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Read here, after any renewal in send has finished. The same id is used for the Bearer
        // header and for fetchAccount, so both steps carry one session.
        String session = NetworkUtils.getSessionId(context);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.PUT, ApiConfig.apiBaseUrl + path, body,
                response -> {
                    // optString returns "" when "type" is missing, so a reply without it is
                    // treated as a failure rather than throwing.
                    if (response.optString("type").equals("ok")) {
                        // The listener is not called here: suc or err runs only when fetchAccount
                        // reports back through the callback passed on.
                        AccountFetcher.fetchAccount(context, session, callback);
                    } else {
                        // A reply the server rejects gives action_failed. A Volley error, such as
                        // no connection or an error status, gives network_unavailable instead.
                        callback.onError(UiUtils.getString2(R.string.action_failed));
                    }
                },
                error -> callback.onError(UiUtils.getString2(R.string.network_unavailable))) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + session);
                return headers;
            }
        };
        ELer.getInstance().addToRequestQueue(request);
    }
}
