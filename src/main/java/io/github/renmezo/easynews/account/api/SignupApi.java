/*
 * Drives the two signup requests. requestEmailCode posts an email to /user/emailvcode and stores
 * the returned session_id. signUp posts email, name and password to /user/signup with the caller's
 * rcode as a Bearer token. On success it stores session_id and refresh_token, starts the
 * three-hour expiry window and sets loggedIn, leaving the user signed in as a login would. Both
 * queue Volley requests on ELer and answer through callbacks only while the Activity context is
 * not finishing; network failures only toast.
 */
package io.github.renmezo.easynews.account.api;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.api.message.ApiConfig;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.api.message.EmailCallback;
import io.github.renmezo.easynews.api.message.ErrorMessages;
import io.github.renmezo.easynews.api.message.AuthCallback;
import io.github.renmezo.easynews.preferences.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupApi {
    /**
     * Written with anonymous Listener classes rather than lambdas; it behaves the same as the
     * lambda style used elsewhere.
     */
    public static void requestEmailCode(final Context context, String email, final EmailCallback callback) {
        JSONObject data = new JSONObject();
        try {
            data.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = ApiConfig.apiBaseUrl + "/user/emailvcode";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
            Request.Method.POST,
            url, data,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // A reply with session_id counts as success whatever else it contains, and
                        // the id is saved before onSuccess runs.
                        if (response.has("session_id")) {
                            String session_id = response.getString("session_id");

                            NetworkUtils.setSessionId(context, session_id);
                            if (!((Activity) context).isFinishing()) {
                                callback.onComplete();
                            }
                        } else if (response.has("type")) {
                            String type = response.getString("type");
                            // code is read for every typed reply. A typed reply without code
                            // throws before the type is checked, and a reply of type ok calls no
                            // callback at all.
                            int code = response.getInt("code");
                            String msg = ErrorMessages.authMessage(code);

                            if (type.equals("error")) {
                                if (!((Activity) context).isFinishing()) {
                                    callback.onError(msg);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // DEBUG builds print and toast the url and the Volley error; other builds toast
                // only network_unavailable. The callback is never told either way.
                if (ELer.DEBUG) {
                    String errMsg = UiUtils.getString2(R.string.network_unavailable) + " " + url + " " + error.toString();
                    System.out.println("Req Error: " + errMsg);
                    System.out.println("Req Error: " + errMsg);
                    UiUtils.showToast(errMsg, Toast.LENGTH_SHORT);
                } else {
                    UiUtils.showToast(UiUtils.getString2(R.string.network_unavailable), Toast.LENGTH_SHORT);
                }
            }
        });

        // Access the RequestQueue through your singleton class.
        ELer.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Unlike loginWithEmail, success here does not delete local notifications. An error clears
     * only the session id, leaving any refresh token and expiry in place.
     */
    public static void signUp(final Context context, final String email, String username, final String password, final AuthCallback callback, String rcode) {
        JSONObject data = new JSONObject();
        try {
            data.put("email", email);
            data.put("name", username);
            data.put("passwd", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = ApiConfig.apiBaseUrl + "/user/signup";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
            Request.Method.POST,
            url, data,
            response -> {
                try {
                    // Both tokens are required. A reply missing either, and not of type error,
                    // calls nothing.
                    if (response.has("session_id") && response.has("refresh_token")) {
                        String sessionId = response.getString("session_id");
                        String refreshToken = response.getString("refresh_token");

                        NetworkUtils.setSessionId(context, sessionId);
                        NetworkUtils.setRefreshToken(context, refreshToken);

                        // Starts the same window as a login, so isSessionExpiringSoon returns
                        // false for the next 2 h 52 min.
                        LoginChecker.extendSession(context);
                        ELer.getInstance().loggedIn = true;
                        if (!((Activity) context).isFinishing()) {
                            callback.onComplete();
                        }
                    } else if (response.has("type") && response.getString("type").equals("error")) {
                        // getInt throws if code is missing; then nothing is cleared and no
                        // callback runs.
                        int code = response.getInt("code");
                        NetworkUtils.setSessionId(context, "");
                        String msg = ErrorMessages.authMessage(code);
                        if (!((Activity) context).isFinishing()) {
                            callback.onError(msg);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            },
            error -> {
                if(ELer.DEBUG) {
                    String erorMsg = UiUtils.getString2(R.string.network_unavailable) + " " + url + " " + error.toString();
                    System.out.println("Req Error: " + erorMsg);
                    UiUtils.showToast(erorMsg, Toast.LENGTH_SHORT);
                }else {
                    UiUtils.showToast(UiUtils.getString2(R.string.network_unavailable), Toast.LENGTH_SHORT);
                }
            }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> params = new HashMap<>();
                // rcode goes only in this Bearer header; the body does not carry it.
                params.put("Authorization", "Bearer " + rcode);
                return params;
            }
        };
        // Access the RequestQueue through your singleton class.
        ELer.getInstance().addToRequestQueue(jsonObjectRequest);
    }
}
