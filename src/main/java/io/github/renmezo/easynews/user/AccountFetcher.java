/*
 * Loads the signed-in user's account from the /user/account endpoint and stores it locally.
 * fetchAccount picks the token to send. If LoginChecker reports the session is expiring soon, it
 * waits for ensureSession and then reads the session id from NetworkUtils; otherwise it uses the
 * token it was given. requestAccount sends an authorised GET through the shared Volley queue. It
 * turns a successful JSON reply into a UserProfile, applies its ad and subscription flags, saves
 * it with NetworkUtils.setAccount and only then tells the callback. The context must be an
 * Activity, because the reply handlers cast it to check isFinishing.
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
import io.github.renmezo.easynews.api.message.AccountCallback;
import io.github.renmezo.easynews.api.message.ApiConfig;
import io.github.renmezo.easynews.api.message.ErrorMessages;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.preferences.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountFetcher {
    /**
     * usrToken is used only when no session check is needed. The URL is built once here and passed
     * along, so the debug failure text can include it.
     */
    public static void fetchAccount(final Context context, final String usrToken, final AccountCallback callback) {
        final String url = ApiConfig.apiBaseUrl + "/user/account";
        if (LoginChecker.isSessionExpiringSoon(context)) {
            LoginChecker.ensureSession(context, new LoginChecker.LoginCallback() {
                @Override
                public void suc() {
                    // usrToken is ignored on this path; the token comes from NetworkUtils after
                    // ensureSession succeeds.
                    String token = NetworkUtils.getSessionId(context);
                    requestAccount(context, token, url, callback);
                }

                @Override
                public void err(String msg) {
                    // When the session cannot be ensured only a toast is shown, and the
                    // AccountCallback receives neither onComplete nor onError.
                    UiUtils.showToast(msg, Toast.LENGTH_SHORT);
                }
            });
        } else {
            requestAccount(context, usrToken, url, callback);
        }

    }

    /**
     * Volley calls the first lambda with the parsed JSON object and the second on a network, HTTP
     * or parse failure. The token parameter is captured by getHeaders below.
     */
    private static void requestAccount(final Context context, final String token, String url, final AccountCallback callback) {
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    try {
                        // A reply counts as an account only if it carries an email key. Every
                        // other field is optional and keeps its default of empty string, 0, false
                        // or an empty array. For example {"email":"x","reputation":12} yields
                        // reputation 12, coins 0, no subscriptions and empty podcast, lesson and
                        // channel arrays.
                        if (response.has("email")) {
                            // These defaults are empty arrays rather than null, so the loop in
                            // UserHelper.applySubscriptions still works when a key is absent.
                            Subscription[] subscriptions = new Subscription[0];
                            String[] podcasts = new String[0];
                            String[] lessons = new String[0];
                            String[] channels = new String[0];
                            String userName = "";
                            if (response.has("user_name")) {
                                userName = response.getString("user_name");
                            }
                            String email = "";
                            if (response.has("email")) {
                                email = response.getString("email");
                            }
                            String userId = "";
                            if (response.has("user_id")) {
                                userId = response.getString("user_id");
                            }
                            String signature = "";
                            if (response.has("signature")) {
                                signature = response.getString("signature");
                            }
                            String userLocation = "";
                            if (response.has("user_location")) {
                                userLocation = response.getString("user_location");
                            }
                            String avatarUrl = "";
                            if (response.has("avatar_url")) {
                                avatarUrl = response.getString("avatar_url");
                            }
                            int reputation = 0;
                            if (response.has("reputation")) {
                                reputation = response.getInt("reputation");
                            }
                            int coins = 0;
                            if (response.has("eler_coins")) {
                                coins = response.getInt("eler_coins");
                            }
                            boolean removeAds = false;
                            if (response.has("remove_ads")) {
                                removeAds = response.getBoolean("remove_ads");
                            }
                            // Each entry becomes a Subscription, and entries lacking
                            // subscription_id, subscription_type or subscription_ttl get an empty
                            // string or 0. A non-object entry or a non-array value throws
                            // JSONException, which abandons the whole reply.
                            if (response.has("prime_subscriptions")) {
                                JSONArray subJArr = response.getJSONArray("prime_subscriptions");
                                subscriptions = new Subscription[subJArr.length()];
                                for (int i = 0; i < subJArr.length(); i++) {
                                    JSONObject subJObj = subJArr.getJSONObject(i);
                                    String subId = "";
                                    if (subJObj.has("subscription_id")) {
                                        subId = subJObj.getString("subscription_id");
                                    }
                                    String subType = "";
                                    if (subJObj.has("subscription_type")) {
                                        subType = subJObj.getString("subscription_type");
                                    }
                                    long subTtl = 0;
                                    if (subJObj.has("subscription_ttl")) {
                                        subTtl = subJObj.getLong("subscription_ttl");
                                    }
                                    subscriptions[i] = new Subscription(subId, subType, subTtl);
                                }
                            }

                            // Podcast, lesson and channel lists are kept in reply order, and
                            // getString turns non-string elements into their string form.
                            if (response.has("my_podcasts")) {
                                JSONArray podArr = response.getJSONArray("my_podcasts");
                                podcasts = new String[podArr.length()];
                                for (int i = 0; i < podArr.length(); i++) {
                                    podcasts[i] = podArr.getString(i);
                                }
                            }

                            if (response.has("my_lessons")) {
                                JSONArray lesArr = response.getJSONArray("my_lessons");
                                lessons = new String[lesArr.length()];
                                for (int i = 0; i < lesArr.length(); i++) {
                                    lessons[i] = lesArr.getString(i);
                                }
                            }

                            if (response.has("my_channels")) {
                                JSONArray chArr = response.getJSONArray("my_channels");
                                channels = new String[chArr.length()];
                                for (int i = 0; i < chArr.length(); i++) {
                                    channels[i] = chArr.getString(i);
                                }
                            }

                            // The argument order must match the UserProfile constructor exactly;
                            // several neighbouring parameters are Strings, so a swap still
                            // compiles.
                            UserProfile user = new UserProfile(userName, signature, email, userId, reputation, coins, userLocation, removeAds, subscriptions, avatarUrl, podcasts, lessons, channels);

                            // The removeAds value and subscription flags are written before
                            // setAccount and before the callback, so code run from onComplete
                            // already sees them.
                            NetworkUtils.setFirstFlag(context, user.getRemoveAds());
                            UserHelper.applySubscriptions(context, user.getSubscriptions());

                            //save user info
                            NetworkUtils.setAccount(context, user);
                            // Storage happens even when the Activity is finishing; only the
                            // callback is skipped.
                            if (!((Activity) context).isFinishing()) {
                                callback.onComplete();
                            }
                        } else if (response.has("type") && response.getString("type").equals("error")) {
                            int code = response.getInt("code");
                            String msg = ErrorMessages.accountMessage(code);
                            if (!((Activity) context).isFinishing()) {
                                callback.onError(msg);
                            }
                        }

                    } catch (org.json.JSONException ex) {
                        // Wrong JSON types or a reply with type but no code end here. The stack
                        // trace is printed and the callback is not called.
                        ex.printStackTrace();
                    }
                }, error -> {
            // Network failures only show a toast and do not notify the callback. When ELer.DEBUG
            // is set, the toast and the stdout line also include the URL and Volley's error text.
            if (ELer.DEBUG) {
                String msg = UiUtils.getString2(R.string.network_unavailable) + " " + url + " " + error.toString();
                System.out.println("Req Error: " + msg);
                UiUtils.showToast(msg, Toast.LENGTH_SHORT);
            } else {
                UiUtils.showToast(UiUtils.getString2(R.string.network_unavailable), Toast.LENGTH_SHORT);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Each request carries the token chosen in fetchAccount as a Bearer Authorization
                // header.
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }
        };
        ELer.getRequestQueue().add(jsonObjReq);
    }
}
