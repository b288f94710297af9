/*
 * Posts text, or a news item's title, summary and content, to the furigana endpoints of the app's
 * API through the app's shared Volley queue. The annotated text or an error message comes back
 * through a callback. Each public method first asks TokenManager: when isTokenValid returns true,
 * it fetches a token and sends only after that succeeds; otherwise it sends at once. A response
 * with a type field calls onError only when type is "error" and calls nothing otherwise; any other
 * response must hold the result fields. Success and server-error callbacks are skipped while the
 * activity is finishing, but network errors are always delivered.
 */
package io.github.renmezo.easynews.furigana2;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.preferences.AuthManager;
import io.github.renmezo.easynews.token.TokenManager;
import io.github.renmezo.easynews.api.message.ApiConfig;
import io.github.renmezo.easynews.api.message.ErrorMessages;
import io.github.renmezo.easynews.api.message.UiUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FuriganaRequester {

    public interface FuriganaCallback {
        void onFurigana(String furiganaText);
        void onError(String info);
    }

    public interface NewsFuriganaCallback {
        void onFurigana(String title, String summary, String content);
        void onError(String info);
    }

    public static void requestFurigana(Context context, String text, FuriganaCallback callback) {
        // A true result leads to a token fetch before sending. If the fetch fails, the caller gets
        // the generic service error and no request is made.
        if (TokenManager.isTokenValid(context)) {
            TokenManager.fetchToken(context, new TokenManager.TokenCallback() {
                @Override
                public void suc() {
                    sendTextRequest(context, text, callback);
                }

                @Override
                public void onError() {
                    callback.onError(context.getString(R.string.service_error_T_api));
                }
            });
        } else {
            sendTextRequest(context, text, callback);
        }
    }

    public static void requestNewsFurigana(Context context, String title, String summary, String content, NewsFuriganaCallback callback) {
        if (TokenManager.isTokenValid(context)) {
            TokenManager.fetchToken(context, new TokenManager.TokenCallback() {
                @Override
                public void suc() {
                    sendNewsRequest(context, title, summary, content, callback);
                }

                @Override
                public void onError() {
                    callback.onError(context.getString(R.string.service_error_T_api));
                }
            });
        } else {
            sendNewsRequest(context, title, summary, content, callback);
        }
    }

    /**
     * The body is a JSON object with one "text" field, and the header carries the bearer value
     * read through AuthManager.
     */
    private static void sendTextRequest(Context context, String text, FuriganaCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("text", text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = ApiConfig.apiBaseUrl + "/furigana/text";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, body,
                response -> {
                    try {
                        // A type field marks a result that is not furigana. code must be present,
                        // and so must info when code is 39999; otherwise getInt or getString
                        // throws JSONException, which is handled below.
                        if (response.has("type")) {
                            String type = response.getString("type");
                            int code = response.getInt("code");
                            String errmsg;
                            if (code == 39999)
                                errmsg = response.getString("info");
                            else
                                errmsg = ErrorMessages.furiganaMessage(code);
                            // Types other than "error" fall through with no callback at all.
                            if (type.equals("error")) {
                                // The context must be an Activity; when it is finishing, the
                                // result is dropped so no callback runs for a closing screen.
                                if (!((Activity) context).isFinishing()) {
                                    callback.onError(errmsg);
                                }
                            }
                        } else {
                            // Success requires a text field; without one, control goes to the
                            // JSONException branch.
                            String furiganaText = response.getString("text");
                            if (!((Activity) context).isFinishing()) {
                                callback.onFurigana(furiganaText);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Parse failures report the exception's own text to the caller.
                        if (!((Activity) context).isFinishing()) callback.onError(e.toString());
                    }
                },
                error -> {
                    // Network and HTTP failures: in debug builds the message also carries the URL
                    // and the Volley error. Neither branch checks isFinishing.
                    if (ELer.DEBUG) {
                        String errmsg = UiUtils.getString2(R.string.network_unavailable) + " " + url + " " + error.toString();
                        System.out.println("Req Error: " + errmsg);
                        callback.onError(errmsg);
                    } else {
                        callback.onError(UiUtils.getString2(R.string.network_unavailable));
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // Read each time Volley asks for headers, so a token fetched just before sending
                // is the one used.
                headers.put("Authorization", "Bearer " + AuthManager.getIpa(context));
                return headers;
            }
        };
        // Queued asynchronously; Volley delivers the response and error listeners on the main
        // thread.
        ELer.getInstance().addToRequestQueue(request);
    }

    /**
     * Follows the same flow as sendTextRequest, with three body fields and three result fields.
     */
    private static void sendNewsRequest(Context context, String title, String summary, String content, NewsFuriganaCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("title", title);
            body.put("summary", summary);
            body.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = ApiConfig.apiBaseUrl + "/furigana/news";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.has("type")) {
                                String type = response.getString("type");
                                int code = response.getInt("code");
                                String errmsg;
                                if (code == 39999)
                                    errmsg = response.getString("info");
                                else
                                    errmsg = ErrorMessages.furiganaMessage(code);
                                if (type.equals("error")) {
                                    if (!((Activity) context).isFinishing()) {
                                        callback.onError(errmsg);
                                    }
                                }
                            } else {
                                // All three fields must be present; one missing gives a
                                // JSONException and onError instead of a partial result.
                                String furiganaTitle = response.getString("title");
                                String furiganaSummary = response.getString("summary");
                                String furiganaContent = response.getString("content");
                                if (!((Activity) context).isFinishing()) {
                                    callback.onFurigana(furiganaTitle, furiganaSummary, furiganaContent);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (!((Activity) context).isFinishing()) callback.onError(e.toString());
                        }
                    }
                },
                error -> {
                    // Network and HTTP failures bypass the isFinishing check; debug builds add the
                    // URL and the Volley error to the message.
                    if (ELer.DEBUG) {
                        String errmsg = UiUtils.getString2(R.string.network_unavailable) + " " + url + " " + error.toString();
                        System.out.println("Req Error: " + errmsg);
                        callback.onError(errmsg);
                    } else {
                        callback.onError(UiUtils.getString2(R.string.network_unavailable));
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // Read when Volley builds the request headers, so the current stored value is
                // sent.
                headers.put("Authorization", "Bearer " + AuthManager.getIpa(context));
                return headers;
            }
        };
        // Queued asynchronously on the shared Volley queue, like the text request.
        ELer.getInstance().addToRequestQueue(request);
    }
}
