/*
 * Performs the two login requests and turns their replies into local session state. loginWithEmail
 * posts credentials, and loginWithToken, which LoginChecker calls, posts a stored refresh token.
 * On success each saves session_id and refresh_token through NetworkUtils, starts the expiry
 * window with LoginChecker.extendSession and sets ELer's loggedIn flag, then calls onComplete. On
 * a server error each wipes the session id, refresh token, expiry and user data before calling
 * onError. Network failures only toast and leave stored state unchanged.
 */
package io.github.renmezo.easynews.account.api;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.api.message.ApiConfig;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.api.message.AuthCallback;
import io.github.renmezo.easynews.api.message.ErrorMessages;
import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.utils.notification.NotificationUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginApi {
    /**
     * Success needs both session_id and refresh_token. A reply with only one of them and no error
     * type calls nothing.
     */
    public static void loginWithEmail(final Context context, String email, String pass, final AuthCallback callback) {
        JSONObject data = new JSONObject();
        try {
            data.put("email", email);
            data.put("passwd", pass);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = ApiConfig.apiBaseUrl + "/user/login/mobile";
        JsonObjectRequest mRequest = new JsonObjectRequest(
            Request.Method.POST,
            url, data,
            response -> {
                try {
                    if (response.has("session_id") && response.has("refresh_token")) {
                        String sessionId = response.getString("session_id");
                        String refreshToken = response.getString("refresh_token");
                        // Tokens and expiry are stored before loggedIn is set and the callback
                        // runs, so code run from onComplete already finds a usable session.
                        NetworkUtils.setSessionId(context, sessionId);
                        NetworkUtils.setRefreshToken(context, refreshToken);

                        // session will last some hours
                        LoginChecker.extendSession(context);

                        // Only email login deletes local notifications; token login keeps them.
                        NotificationUtils.deleteLocalNotifications(context);

                        ELer.getInstance().loggedIn = true;

                        // Needs an Activity context. The state changes above happen even when the
                        // Activity is finishing; only the callback is skipped.
                        if (!((Activity) context).isFinishing()) {
                            callback.onComplete();
                        }

                    } else if (response.has("type") && response.getString("type").equals("error")) {

                        // Read first, so a missing code throws before any stored state is cleared.
                        int errCode = response.getInt("code");
                        ELer.getInstance().loggedIn = false;
                        NetworkUtils.clearTokens(context);
                        NetworkUtils.clearFirstAndSecondFlags(context);
                        LoginChecker.clearSession(context);
                        // Same wipe as LogoutApi's, except that local notifications are kept.
                        NetworkUtils.removeAccount(context);

                        String errorMsg = ErrorMessages.authMessage(errCode);
                        if (!((Activity) context).isFinishing()) {
                            callback.onError(errorMsg);
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            },
            error -> {
                // Transport failures leave the saved tokens and loggedIn untouched and never call
                // the callback.
                if(ELer.DEBUG) {
                    String errorMsg = UiUtils.getString2(R.string.network_unavailable) + " " + url + " " + error.toString();
                    System.out.println("Req Error: " + errorMsg);
                    UiUtils.showToast(errorMsg, Toast.LENGTH_SHORT);
                } else {
                    UiUtils.showToast(UiUtils.getString2(R.string.network_unavailable), Toast.LENGTH_SHORT);
                }
            });

        // Access the RequestQueue through your singleton class.
        ELer.getInstance().addToRequestQueue(mRequest);
    }

    /**
     * Package-private; LoginChecker.ensureSession uses it to get a new session id from the saved
     * refresh token. The refresh_token in the reply replaces the stored one.
     */
    static void loginWithToken(final Context context, final String token, final AuthCallback callback) {
        JSONObject data = new JSONObject();
        try {
            data.put("refresh_token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = ApiConfig.apiBaseUrl + "/user/login/token";
        JsonObjectRequest mRequest = new JsonObjectRequest(
            Request.Method.POST,
            url, data,
            response -> {
                try {
                    if (response.has("session_id")) {
                        String sessionId = response.getString("session_id");
                        // Success is detected by session_id alone, but getString here also
                        // requires refresh_token. Without it the catch runs and no callback fires.
                        String refreshToken = response.getString("refresh_token");

                        NetworkUtils.setSessionId(context, sessionId);
                        NetworkUtils.setRefreshToken(context, refreshToken);

                        LoginChecker.extendSession(context);
                        ELer.getInstance().loggedIn = true;

                        if (!((Activity) context).isFinishing()) {
                            callback.onComplete();
                        }
                    } else if (response.has("type") && response.getString("type").equals("error")) {
                        int errCode = response.getInt("code");
                        ELer.getInstance().loggedIn = false;
                        NetworkUtils.clearTokens(context);
                        NetworkUtils.clearFirstAndSecondFlags(context);
                        LoginChecker.clearSession(context);
                        NetworkUtils.removeAccount(context);

                        String errorMsg = ErrorMessages.authMessage(errCode);
                        if (!((Activity) context).isFinishing()) {
                            callback.onError(errorMsg);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            },
            error -> {
                // Same reporting as loginWithEmail: a toast, with the url and error added in DEBUG
                // builds.
                if(ELer.DEBUG) {
                    String errMsg = UiUtils.getString2(R.string.network_unavailable) + " " + url + " " + error.toString();
                    System.out.println("Req Error: " + errMsg);
                    UiUtils.showToast(errMsg, Toast.LENGTH_SHORT);
                } else {
                    UiUtils.showToast(UiUtils.getString2(R.string.network_unavailable), Toast.LENGTH_SHORT);
                }
            });

        // Access the RequestQueue through your singleton class.
        ELer.getInstance().addToRequestQueue(mRequest);
    }
}
