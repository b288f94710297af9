/*
 * Tracks the session's lifetime as an expiry timestamp in SessionExpiryPrefs and renews the
 * session when needed. extendSession sets the expiry three hours ahead after a login,
 * isSessionExpiringSoon compares it with the current time, and clearSession resets it.
 * ensureSession logs in again with the stored refresh token and then reloads the account.
 */
package io.github.renmezo.easynews.account.api;

import android.content.Context;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.user.AccountFetcher;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.api.message.AuthCallback;
import io.github.renmezo.easynews.api.message.AccountCallback;
import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.preferences.SessionPrefs;

public class LoginChecker {
  /**
   * suc fires only after both the token login and AccountFetcher succeed. loginWithToken skips its
   * callback when the Activity is finishing, and then neither suc nor err is called.
   */
  public static void ensureSession(final Context context, final LoginCallback callback) {
    String refresh_token = NetworkUtils.getRefreshToken(context);

    if (!refresh_token.isEmpty()) {
      // there's refresh token login
      LoginApi.loginWithToken(
          context,
          refresh_token,
          new AuthCallback() {
            @Override
            public void onComplete() {
              // fetch account
              AccountFetcher.fetchAccount(
                  context,
                  NetworkUtils.getSessionId(context),
                  new AccountCallback() {
                    @Override
                    public void onComplete() {
                      callback.suc();
                    }

                    @Override
                    public void onError(String msg) {
                      callback.err(msg);
                    }
                  });
            }

            @Override
            public void onError(String msg) {
              callback.err(msg);
            }
          });
    } else {
      callback.err(UiUtils.getString2(R.string.please_login));
    }
  }

  public static void clearSession(Context context) {
    // -1 lies before any current time, so a cleared session always counts as expiring soon.
    SessionPrefs.setExpirationTime(context, -1L);
  }

  public static boolean isSessionExpiringSoon(Context context) {
    // The margin is 8*60*1000 = 480,000 ms. After extendSession at time t, the expiry is
    // t+10,800,000, so this returns true from t+10,320,000, about 2 h 52 min later.
    long expiryTime = SessionPrefs.getExpirationTime(context);
    // token could expire in 8 minutes
    return expiryTime <= System.currentTimeMillis() + 8 * 60 * 1000;
  }

  public static void extendSession(Context context) {
    SessionPrefs.setExpirationTime(context, System.currentTimeMillis() + 3 * 60 * 60 * 1000);
  }

  public interface LoginCallback {
    void suc();

    void err(String msg);
  }
}
