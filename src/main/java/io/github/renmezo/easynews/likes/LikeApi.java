/*
 * Sends the like-related calls to the API with Volley: a DELETE on /dlike for one like id, a POST
 * on /dlike that sets like or dislike, and a GET that lists likes filtered by type and prefix.
 * Each public method first asks LoginChecker whether the session is about to expire. If so, it
 * waits for ensureSession before reading the session id; otherwise it reads the id at once. The
 * private request methods send that id as a Bearer token and report through the matching callback
 * interface. They turn server codes into text with ErrorMessages.likeMessage and turn a request
 * failure into the network_unavailable string.
 */
package io.github.renmezo.easynews.likes;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.account.api.LoginChecker;
import io.github.renmezo.easynews.api.message.ApiConfig;
import io.github.renmezo.easynews.api.message.ErrorMessages;
import io.github.renmezo.easynews.api.message.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API 工具类：负责点赞相关的网络请求
 */
public class LikeApi {
    /** 删除点赞的回调 */
    public interface LikeStatusCallback {
        /**
         * Gets the text for the server's code when the DELETE reply has type ok. err gets that
         * text for type error, or the network_unavailable string when the request itself fails.
         */
        void suc(String message);
        void err(String message);
    }

    // 删除点赞（含登录检查）
    public static void fetchLikeStatus(Context context, String dlikeId, LikeStatusCallback callback) {
        // The session id is read inside suc rather than before the check, so the request carries
        // the id as it stands after ensureSession. A login failure goes to callback.err and no
        // request is sent.
        if (LoginChecker.isSessionExpiringSoon(context)) {
            LoginChecker.ensureSession(context, new LoginChecker.LoginCallback() {
                @Override public void suc() {
                    requestLikeStatus(NetworkUtils.getSessionId(context), dlikeId, callback);
                }
                @Override public void err(String message) {
                    callback.err(message);
                }
            });
        } else {
            requestLikeStatus(NetworkUtils.getSessionId(context), dlikeId, callback);
        }
    }

    // 设置点赞/不喜欢（含登录检查）
    public static void setLike(Context context, String dlikeId, String dlikeType,
                               String likedUserId, boolean like, LikeActionCallback callback) {
        // Uses the same login gate as the delete call: the POST is built only once a session is in
        // place, and ensureSession's error message is passed to err unchanged.
        if (LoginChecker.isSessionExpiringSoon(context)) {
            LoginChecker.ensureSession(context, new LoginChecker.LoginCallback() {
                @Override public void suc() {
                    sendLike(NetworkUtils.getSessionId(context), dlikeId, dlikeType, likedUserId, like, callback);
                }
                @Override public void err(String message) {
                    callback.err(message);
                }
            });
        } else {
            sendLike(NetworkUtils.getSessionId(context), dlikeId, dlikeType, likedUserId, like, callback);
        }
    }

    // 获取点赞列表（含登录检查）
    public static void fetchLikes(Context context, String beginsWith, String dlikeType, LikesCallback callback) {
        // Listing follows the same gate; on a login failure only err is called, never onLoaded.
        if (LoginChecker.isSessionExpiringSoon(context)) {
            LoginChecker.ensureSession(context, new LoginChecker.LoginCallback() {
                @Override public void suc() {
                    requestLikes(NetworkUtils.getSessionId(context), beginsWith, dlikeType, callback);
                }
                @Override public void err(String message) {
                    callback.err(message);
                }
            });
        } else {
            requestLikes(NetworkUtils.getSessionId(context), beginsWith, dlikeType, callback);
        }
    }

    /** 删除点赞的请求实现 */
    private static void requestLikeStatus(String token, String dlikeId, LikeStatusCallback callback) {
        // The id goes into the query string as given; for id 42 the URL is apiBaseUrl +
        // /dlike?dlike_id=42.
        String url = ApiConfig.apiBaseUrl + "/dlike?dlike_id=" + dlikeId;
        JsonObjectRequest request = new JsonObjectRequest(
                3, // DELETE
                url,
                null,
                response -> {
                    try {
                        // A reply without type reaches no callback, and neither does a type other
                        // than error or ok. A missing code makes getInt throw into the catch
                        // below, again with no callback.
                        if (response.has("type")) {
                            String type = response.getString("type");
                            String message = ErrorMessages.likeMessage(response.getInt("code"));
                            if (type.equals("error")) {
                                callback.err(message);
                            } else if (type.equals("ok")) {
                                callback.suc(message);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                    // In debug builds the toast and the console line also show the URL and the
                    // Volley error, while the callback still gets only the plain
                    // network_unavailable text.
                    if (ELer.DEBUG) {
                        String message = UiUtils.getString2(R.string.network_unavailable) + " " + url + " " + error.toString();
                        System.out.println("Req Error: " + message);
                        UiUtils.showToast(message, Toast.LENGTH_SHORT);
                    } else {
                        UiUtils.showToast(UiUtils.getString2(R.string.network_unavailable), Toast.LENGTH_SHORT);
                    }
                    callback.err(UiUtils.getString2(R.string.network_unavailable));
                }
        ) {
            // The header uses the token captured when the request was created, so a session
            // refresh after queuing does not change this request.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }
        };
        // Queuing returns at once; the listeners above run later, when Volley finishes the
        // request.
        ELer.getInstance().addToRequestQueue(request);
    }

    /** 点赞回调 */
    public interface LikeActionCallback {
        /**
         * Receives the result of the POST that sets a like or dislike, in the same ok/error form
         * as the delete call.
         */
        void suc(String message);
        void err(String message);
    }

    /** 设置点赞的请求实现 */
    private static void sendLike(String token, String dlikeId, String dlikeType,
                                 String likedUserId, boolean like, LikeActionCallback callback) {
        String url = ApiConfig.apiBaseUrl + "/dlike";
        JSONObject params = new JSONObject();
        try {
            params.put("dlike_id", dlikeId);
            params.put("like", like);
            params.put("dlike_type", dlikeType);
            // An empty likedUserId leaves liked_user_id out of the body; id 42, type news, like
            // true and no user give {"dlike_id":"42","like":true,"dlike_type":"news"}.
            if (!likedUserId.isEmpty()) {
                params.put("liked_user_id", likedUserId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest request = new JsonObjectRequest(
                1, // POST
                url,
                params,
                response -> {
                    try {
                        // The reply is handled as in the delete call: the code is mapped to text
                        // and routed by type.
                        if (response.has("type")) {
                            String type = response.getString("type");
                            String message = ErrorMessages.likeMessage(response.getInt("code"));
                            if (type.equals("error")) {
                                callback.err(message);
                            } else if (type.equals("ok")) {
                                callback.suc(message);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                    if (ELer.DEBUG) {
                        String message = UiUtils.getString2(R.string.network_unavailable) + " " + url + " " + error.toString();
                        System.out.println("Req Error: " + message);
                        UiUtils.showToast(message, Toast.LENGTH_SHORT);
                    } else {
                        UiUtils.showToast(UiUtils.getString2(R.string.network_unavailable), Toast.LENGTH_SHORT);
                    }
                    callback.err(UiUtils.getString2(R.string.network_unavailable));
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }
        };
        ELer.getInstance().addToRequestQueue(request);
    }

    /** 获取点赞列表 */
    public interface LikesCallback {
        /**
         * onLoaded gets the whole list at once, empty when the server returns []. err gets either
         * the JSON exception text or the network_unavailable string.
         */
        void onLoaded(List<LikeRecord> likeList);
        void err(String message);
    }

    /** 获取点赞列表的请求实现 */
    private static void requestLikes(String token, String beginsWith, String dlikeType, LikesCallback callback) {
        // Both filters go into the query string as given; type news and prefix ab give apiBaseUrl
        // + /dlike?dlike_type=news&begins_with=ab.
        String url = ApiConfig.apiBaseUrl + "/dlike?dlike_type=" + dlikeType + "&begins_with=" + beginsWith;
        JsonArrayRequest request = new JsonArrayRequest(
                0, // GET
                url,
                null,
                response -> {
                    try {
                        List<LikeRecord> likeList = new ArrayList<>();
                        // Each array element becomes one LikeRecord in server order. Missing
                        // fields fall back to empty strings, date 0 and like false, so sparse
                        // items still load.
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject item = response.getJSONObject(i);
                            LikeRecord record = new LikeRecord(
                                    item.has("user_id") ? item.getString("user_id") : "",
                                    item.has("dlike_id") ? item.getString("dlike_id") : "",
                                    item.has("dlike_type") ? item.getString("dlike_type") : "",
                                    item.has("date") ? item.getLong("date") : 0,
                                    item.has("like") ? item.getBoolean("like") : false
                            );
                            likeList.add(record);
                        }
                        // The list is delivered only after every element has parsed; one malformed
                        // element sends the exception text to err and none of the records.
                        callback.onLoaded(likeList);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.err(e.toString());
                    }
                },
                error -> {
                    if (ELer.DEBUG) {
                        String message = UiUtils.getString2(R.string.network_unavailable) + " " + url + " " + error.toString();
                        System.out.println("Req Error: " + message);
                        UiUtils.showToast(message, Toast.LENGTH_SHORT);
                    } else {
                        UiUtils.showToast(
                            UiUtils.getString2(
                                R.string.network_unavailable
                            ),
                            Toast.LENGTH_SHORT
                        );
                    }
                    callback.err(UiUtils.getString2(R.string.network_unavailable));
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }
        };
        ELer.getInstance().addToRequestQueue(request);
    }
}
