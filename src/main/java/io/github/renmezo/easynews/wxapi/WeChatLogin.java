/*
 * Logs in with the code that WeChat hands to WXEntryActivity after the user allowed it: the app's
 * server exchanges the code with WeChat for the user's account (POST /user/login/wechat {code} ->
 * {session_id, refresh_token}, or an error envelope with an authMessage code). The session is then
 * kept as after an e-mail login. Failures, network ones included, reach err.
 */
package io.github.renmezo.easynews.wxapi;

import android.app.Activity;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.account.api.LoginChecker;
import io.github.renmezo.easynews.api.message.ApiConfig;
import io.github.renmezo.easynews.api.message.ErrorMessages;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.utils.notification.NotificationUtils;

import org.json.JSONException;
import org.json.JSONObject;

class WeChatLogin {

    static void login(Activity activity, String code, LoginCallback callback) {
        JSONObject data = new JSONObject();
        try {
            data.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = ApiConfig.apiBaseUrl + "/user/login/wechat";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, data,
                response -> {
                    try {
                        if (response.has("session_id") && response.has("refresh_token")) {
                            NetworkUtils.setSessionId(activity, response.getString("session_id"));
                            NetworkUtils.setRefreshToken(activity, response.getString("refresh_token"));
                            LoginChecker.extendSession(activity);
                            NotificationUtils.deleteLocalNotifications(activity);
                            ELer.getInstance().loggedIn = true;
                            callback.suc();
                        } else {
                            callback.err(ErrorMessages.authMessage(response.getInt("code")));
                        }
                    } catch (JSONException e) {
                        callback.err(e.toString());
                    }
                },
                error -> callback.err(UiUtils.getString2(R.string.network_unavailable)));
        ELer.getInstance().addToRequestQueue(request);
    }

    interface LoginCallback {
        void suc();

        void err(String errorMessage);
    }
}
