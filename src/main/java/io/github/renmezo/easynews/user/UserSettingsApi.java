/*
 * Sends single-field profile changes and coin additions to the user endpoints. Each public method
 * builds a one-key JSON body and a URL, applies the same session rule as the account fetch, and
 * hands off to postRequest. postRequest sends an authorised PUT through the shared Volley queue.
 * Replies become text through ErrorMessages.accountMessage and reach the ResultCallback, which is
 * skipped when the Activity is finishing. The context must be an Activity because of the
 * isFinishing casts.
 */
package io.github.renmezo.easynews.user;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.account.api.LoginChecker;
import io.github.renmezo.easynews.api.message.ApiConfig;
import io.github.renmezo.easynews.api.message.ErrorMessages;
import io.github.renmezo.easynews.api.message.ResultCallback;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.preferences.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSettingsApi {
    /**
     * This sends a PUT with json as the body. A reply needs both type and code: error goes to
     * onError, ok goes to onResult with the same mapped message, and any other type value is
     * ignored.
     */
    private static void postRequest(final Context context, final String token, final JSONObject json, final String url, final ResultCallback callback) {
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.PUT, url, json,
                response -> {
                    try {
                        if (response.has("type")) {
                            String type = response.getString("type");
                            String msg = ErrorMessages.accountMessage(response.getInt("code"));
                            if (type.equals("error")) {
                                if (!((Activity) context).isFinishing()) {
                                    callback.onError(msg);
                                }
                            } else if (type.equals("ok")) {
                                if (!((Activity) context).isFinishing()) {
                                    callback.onResult(msg);
                                }
                            }
                        }
                    } catch (org.json.JSONException ex) {
                        // A reply with type but no integer code lands here, and no callback runs.
                        ex.printStackTrace();
                    }
                }, error -> {
            if (ELer.DEBUG) {
                String msg = UiUtils.getString2(R.string.network_unavailable) + " " + url + " " + error.toString();
                System.out.println("Req Error: " + msg);
                UiUtils.showToast(msg, Toast.LENGTH_SHORT);
            } else {
                UiUtils.showToast(UiUtils.getString2(R.string.network_unavailable), Toast.LENGTH_SHORT);
            }
            // A network or HTTP error here both shows a toast and calls onError with the same
            // network_unavailable text.
            if (!((Activity) context).isFinishing()) {
                callback.onError(UiUtils.getString2(R.string.network_unavailable));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                // The token passed to postRequest, either the caller's or the freshly read session
                // id, goes in the Bearer header.
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }
        };
        ELer.getRequestQueue().add(jsonObjReq);
    }

    public static void addCoins(final Context context, final String usrToken, final int add, final ResultCallback callback) {
        final JSONObject json = new JSONObject();
        try {
            // For example, add 10 sends {"add":10} to /user/coin.
            json.put("add", add);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String url = ApiConfig.apiBaseUrl + "/user/coin";
        // When the session is expiring soon, the request waits for ensureSession and then uses the
        // session id from NetworkUtils instead of usrToken. If that fails, onError gets
        // LoginChecker's message and nothing is sent.
        if (LoginChecker.isSessionExpiringSoon(context)) {
            LoginChecker.ensureSession(context, new LoginChecker.LoginCallback() {
                @Override
                public void suc() {
                    String token = NetworkUtils.getSessionId(context);
                    postRequest(context, token, json, url, callback);
                }
                @Override
                public void err(String msg) {
                    callback.onError(msg);
                }
            });
        } else {
            postRequest(context, usrToken, json, url, callback);
        }
    }

    public static void updateLocation(final Context context, final String usrToken, final String location, final ResultCallback callback) {
        final JSONObject json = new JSONObject();
        try {
            // If location is null, put removes the key instead of storing it, so the PUT carries
            // {}. The same holds for signature and name below.
            json.put("user_location", location);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String url = ApiConfig.apiBaseUrl + "/user/location";
        if (LoginChecker.isSessionExpiringSoon(context)) {
            LoginChecker.ensureSession(context, new LoginChecker.LoginCallback() {
                @Override
                public void suc() {
                    String token = NetworkUtils.getSessionId(context);
                    postRequest(context, token, json, url, callback);
                }
                @Override
                public void err(String msg) {
                    callback.onError(msg);
                }
            });
        } else {
            postRequest(context, usrToken, json, url, callback);
        }
    }

    /**
     * Sends {"signature": signature} to /user/signature with the same session handling as
     * addCoins.
     */
    public static void updateSignature(final Context context, final String usrToken, final String signature, final ResultCallback callback) {
        final JSONObject json = new JSONObject();
        try {
            json.put("signature", signature);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String url = ApiConfig.apiBaseUrl + "/user/signature";
        if (LoginChecker.isSessionExpiringSoon(context)) {
            LoginChecker.ensureSession(context, new LoginChecker.LoginCallback() {
                @Override
                public void suc() {
                    String token = NetworkUtils.getSessionId(context);
                    postRequest(context, token, json, url, callback);
                }
                @Override
                public void err(String msg) {
                    callback.onError(msg);
                }
            });
        } else {
            postRequest(context, usrToken, json, url, callback);
        }
    }

    /**
     * Sends {"user_name": name} to /user/name, and on an ok reply the mapped message reaches
     * onResult.
     */
    public static void updateName(final Context context, final String usrToken, final String name, final ResultCallback callback) {
        final JSONObject json = new JSONObject();
        try {
            json.put("user_name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String url = ApiConfig.apiBaseUrl + "/user/name";
        if (LoginChecker.isSessionExpiringSoon(context)) {
            LoginChecker.ensureSession(context, new LoginChecker.LoginCallback() {
                @Override
                public void suc() {
                    String token = NetworkUtils.getSessionId(context);
                    postRequest(context, token, json, url, callback);
                }
                @Override
                public void err(String msg) {
                    callback.onError(msg);
                }
            });
        } else {
            postRequest(context, usrToken, json, url, callback);
        }
    }
}
