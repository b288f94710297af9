/*
 * Signs the user in to the API server with a Google ID token and stores the session it returns.
 * loginWithGoogle may first run TokenManager.fetchToken; sendGoogleLogin then performs a GET to
 * /oauth/google/login authorized with AuthManager.getIpa. A reply carrying both session_id and
 * refresh_token saves them through NetworkUtils, extends the session and flags ELer as logged in.
 * An error reply wipes the stored tokens, flags and account and marks the user logged out.
 */
package io.github.renmezo.easynews.googlelogin;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;
import io.reactivex.observers.DisposableObserver;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.account.api.LoginChecker;
import io.github.renmezo.easynews.api.message.ApiConfig;
import io.github.renmezo.easynews.preferences.AuthManager;
import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.token.TokenManager;
import io.github.renmezo.easynews.utils.notification.NotificationUtils;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAuthHelper {

    /**
     * suc follows a stored session; onFailure follows an empty response, an unreadable reply, or
     * an error reply.
     */
    public interface GoogleAuthCallback {
        void suc();
        void onFailure();
    }

    /**
     * fetches user token if need be and, if successful, logs in via google.
     * @param ctx the current context.
     * @param googleToken the google account ID token.
     */
    public static void loginWithGoogle(Context ctx, String googleToken, GoogleAuthCallback callback) {
        // A token fetch happens when isTokenValid returns true, and the login is sent only after
        // that fetch succeeds; otherwise the login goes out at once.
        if (TokenManager.isTokenValid(ctx)) {
            TokenManager.TokenCallback cb = new TokenManager.TokenCallback() {
                @Override
                public void suc() {
                    sendGoogleLogin(ctx, googleToken, callback);
                }

                @Override
                public void onError() {
                    // On token failure a toast appears and the caller's callback reports the
                    // failure.
                    Toast.makeText(ctx, ctx.getString(R.string.service_error_T_api), Toast.LENGTH_SHORT).show();
                    callback.onFailure();
                }
            };
            TokenManager.fetchToken(ctx, cb);
        } else {
            sendGoogleLogin(ctx, googleToken, callback);
        }
    }

    /**
     * Public, so callers can skip the token step; context must be an Activity because the result
     * handler casts it.
     */
    public static void sendGoogleLogin(Context context, String googleToken, GoogleAuthCallback callback) {
        String url = ApiConfig.apiBaseUrl +"/oauth/google/login?token=" + googleToken;
        Observable.just(url).map(input -> {
            try{
                OkHttpClient client = new OkHttpClient();
                // The ID token rides in the query string, and no method is set on the builder, so
                // OkHttp sends a GET.
                Request request = new Request.Builder()
                        .url(url)
                        .addHeader("Authorization", "Bearer " + AuthManager.getIpa(context))
                        .build();
                Response response = null;
                try {
                    response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String resStr = response.body().string();
                return new JSONObject(resStr);
            }catch (Exception ex){
                ex.printStackTrace();
            }
            return new JSONObject();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<JSONObject>() {
                    @Override
                    public void onNext(JSONObject jsonObject) {
                        // The lambda returns an empty object for any send or parse failure, and
                        // that maps to onFailure.
                        if (jsonObject.length() == 0) {
                            callback.onFailure();
                            return;
                        }
                        try {
                            // Both keys must be present; a reply with only one of them falls
                            // through to the error check below.
                            if (jsonObject.has("session_id") && jsonObject.has("refresh_token")) {
                                String sessionID = jsonObject.getString("session_id");
                                String refreshToken = jsonObject.getString("refresh_token");
                                NetworkUtils.setSessionId(context, sessionID);
                                NetworkUtils.setRefreshToken(context, refreshToken);
                                // Credentials are stored before extendSession runs and before the
                                // logged-in flag is set, so everything is in place by the time suc
                                // runs.
                                LoginChecker.extendSession(context);
                                NotificationUtils.deleteLocalNotifications(context);
                                ELer.getInstance().loggedIn = true;
                                if (!((Activity) context).isFinishing()) {
                                    callback.suc();
                                }
                            } else if (jsonObject.getString("type").equals("error")) {
                                // Any error reply clears all local login state, even if the user
                                // was logged in before this attempt.
                                ELer.getInstance().loggedIn = false;
                                NetworkUtils.clearTokens(context);
                                NetworkUtils.clearFirstAndSecondFlags(context);
                                LoginChecker.clearSession(context);
                                NetworkUtils.removeAccount(context);
                                // onFailure follows any error reply while the activity is still
                                // active.
                                if (!((Activity) context).isFinishing()) {
                                    callback.onFailure();
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onFailure();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

}
