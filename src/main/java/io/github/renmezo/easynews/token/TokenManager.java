/*
 * The app-level API token ("IPA"), sent as the Bearer of the app's own endpoints that need no user
 * session (podcasts, search, furigana, language, speech...). isTokenValid answers whether a token
 * must be fetched first: none is stored, or the stored one expires within eight minutes.
 * fetchToken gets a new one with GET /token ({token, expire_time} with expire_time in epoch ms) and
 * stores it with its expiry time through AuthManager.
 */
package io.github.renmezo.easynews.token;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.api.message.ApiConfig;
import io.github.renmezo.easynews.preferences.AuthManager;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenManager {

    public interface TokenCallback {
        void suc();

        void onError();
    }

    /** True when a token must be fetched before calling the API. */
    public static boolean isTokenValid(Context context) {
        return AuthManager.getIpa(context).isEmpty()
                || AuthManager.getApiTokenExpirationTime(context) <= System.currentTimeMillis() + 8 * 60 * 1000;
    }

    public static void fetchToken(Context context, TokenCallback callback) {
        String url = ApiConfig.apiBaseUrl + "/token";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                (JSONObject response) -> {
                    try {
                        if (response.has("token")) {
                            AuthManager.setIpa(context, response.getString("token"));
                            AuthManager.setApiTokenExpirationTime(context, response.getLong("expire_time"));
                            callback.suc();
                        } else {
                            callback.onError();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onError();
                    }
                },
                error -> callback.onError());
        ELer.getInstance().addToRequestQueue(request);
    }

    /** Runs the request now, or after fetching a token when one is needed; a failed fetch shows a toast. */
    public static void withToken(Context context, Runnable request) {
        if (isTokenValid(context)) {
            fetchToken(context, new TokenCallback() {
                @Override
                public void suc() {
                    request.run();
                }

                @Override
                public void onError() {
                    Toast.makeText(context, context.getString(R.string.service_error_T_api), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            request.run();
        }
    }
}
