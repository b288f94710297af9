/*
 * Logs the user out on the server and clears local login state as well. logout first checks
 * LoginChecker's expiry window. If the session is about to lapse, it renews it with the refresh
 * token and sends the logout with the fresh session id; otherwise it uses the id it was given.
 * sendLogoutRequest issues the PUT, and clearLocalSession wipes tokens, expiry, user data,
 * notifications and the loggedIn flag on every typed reply and on failure.
 */
package io.github.renmezo.easynews.account.api;

import android.app.Activity;
import android.content.Context;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.api.message.ApiConfig;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.api.message.ErrorMessages;
import io.github.renmezo.easynews.api.message.ResultCallback;
import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.utils.notification.NotificationUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class LogoutApi {
  public static void logout(final Context context, final String sessionId, final ResultCallback callback) {
    String url = ApiConfig.apiBaseUrl + "/user/logout/mobile";

    if (LoginChecker.isSessionExpiringSoon(context)) {
      LoginChecker.ensureSession(
          context,
          new LoginChecker.LoginCallback() {
            @Override
            public void suc() {
              // Reads the renewed id from NetworkUtils, because the sessionId argument dates from
              // before the renewal.
              sendLogoutRequest(context, NetworkUtils.getSessionId(context), url, callback);
            }

            @Override
            public void err(String msg) {
              // If renewal fails, nothing is sent to the server, but the local session is still
              // cleared.
              clearLocalSession(context);
              callback.onError(msg);
            }
          });
    } else {
      sendLogoutRequest(context, sessionId, url, callback);
    }
  }

  private static void sendLogoutRequest(
      Context context, String token, String url, ResultCallback callback) {
    // The PUT has no body; the session id travels only in the Authorization header.
    JsonObjectRequest request =
        new JsonObjectRequest(
            Request.Method.PUT,
            url,
            null,
            response -> {
              try {
                if (response.has("type")) {
                  String type = response.getString("type");
                  int code = response.getInt("code");
                  String message = ErrorMessages.authMessage(code);

                  // Cleared for both ok and error replies, before the callback runs.
                  clearLocalSession(context);

                  if (type.equals("error")) {
                    if (!((Activity) context).isFinishing()) {
                      callback.onError(message);
                    }
                  } else if (type.equals("ok")) {
                    if (!((Activity) context).isFinishing()) {
                      callback.onResult(message);
                    }
                  }
                }
              } catch (JSONException e) {
                e.printStackTrace();
              }
            },
            error -> {
              // Unlike the login and signup calls, a network failure here clears local state and
              // goes straight to callback.onError, with no isFinishing check, so the caller hears
              // about it.
              clearLocalSession(context);
              if (ELer.DEBUG) {
                String msg =
                    UiUtils.getString2(R.string.network_unavailable)
                        + " "
                        + url
                        + " "
                        + error.toString();
                System.out.println("Req Error: " + msg);
                callback.onError(msg);
              } else {
                callback.onError(UiUtils.getString2(R.string.network_unavailable));
              }
            }) {
          @Override
          public Map<String, String> getHeaders() {
            HashMap<String, String> params = new HashMap<>();
            params.put("Authorization", "Bearer " + token);
            return params;
          }
        };
    ELer.getInstance().addToRequestQueue(request);
  }

  /**
   * Resets every piece of login state that the login calls set, plus local notifications.
   */
  private static void clearLocalSession(Context context) {
    ELer.getInstance().loggedIn = false;
    NetworkUtils.clearTokens(context);
    NetworkUtils.clearFirstAndSecondFlags(context);
    LoginChecker.clearSession(context);
    NetworkUtils.removeAccount(context);
    NotificationUtils.deleteLocalNotifications(context);
  }
}
