/*
 * Wraps two password-recovery calls as Volley JSON requests on the shared ELer queue.
 * requestPasswordResetCode posts an email to /user/emailrcode and stores the returned session_id
 * through NetworkUtils. changePassword sends the new password with a PUT to /user/passwd, using
 * the caller's rcode as a Bearer token. Both methods return at once and answer later through
 * callbacks, and only while the context, which must be an Activity, is not finishing. Network
 * failures only show a toast and never reach a callback.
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
import io.github.renmezo.easynews.api.message.EmailCallback;
import io.github.renmezo.easynews.api.message.ErrorMessages;
import io.github.renmezo.easynews.api.message.ResultCallback;
import io.github.renmezo.easynews.preferences.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordRecoveryApi {
    /**
     * Sends {"passwd": pass}. A reply with type ok or error calls onSuccess or onError, passing
     * the text ErrorMessages gives for its code. A reply without type, or with any other type
     * value, calls nothing.
     */
    public static void changePassword(final Context context, final String pass, final ResultCallback callback, String rcode) {
        JSONObject data = new JSONObject();
        try {
            data.put("passwd", pass);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = ApiConfig.apiBaseUrl + "/user/passwd";
        JsonObjectRequest mRequest = new JsonObjectRequest(
            Request.Method.PUT,
            url, data,
            response -> {
                try {
                    if (response.has("type")) {
                        String type = response.getString("type");
                        // getInt throws if code is missing even when type is present. The catch
                        // below then logs it and no callback runs.
                        int code = response.getInt("code");
                        String msg = ErrorMessages.authMessage(code);

                        // The stored session id is cleared on every typed reply, ok or error,
                        // before either callback runs.
                        NetworkUtils.setSessionId(context, "");

                        if (type.equals("error")) {
                            // The cast needs an Activity context or it throws ClassCastException.
                            // When the Activity is finishing, nothing is delivered to the closing
                            // screen.
                            if (!((Activity) context).isFinishing()) {
                                callback.onError(msg);
                            }
                        } else if (type.equals("ok")) {
                            if (!((Activity) context).isFinishing()) {
                                callback.onResult(msg);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            },
            error -> {
                // Network and HTTP failures only toast. In DEBUG builds the toast and stdout also
                // carry the url and the Volley error; other builds show only the
                // network_unavailable text.
                if(ELer.DEBUG) {
                    String errMsg = UiUtils.getString2(R.string.network_unavailable) + " " + url + " " + error.toString();
                    System.out.println("Req Error: " + errMsg);
                    UiUtils.showToast(errMsg, Toast.LENGTH_SHORT);
                } else {
                    UiUtils.showToast(UiUtils.getString2(R.string.network_unavailable), Toast.LENGTH_SHORT);
                }
            }) {

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> params = new HashMap<>();
                // The caller's rcode is sent as a Bearer token. Volley reads it when it builds the
                // request, not when changePassword runs.
                params.put("Authorization", "Bearer " + rcode);
                return params;
            }
        };
        // Access the RequestQueue through your singleton class.
        ELer.getInstance().addToRequestQueue(mRequest);
    }

    /**
     * Posts {"email": email}. A reply with session_id saves it and calls onSuccess, and a reply
     * whose type is error calls onError with the mapped message. Any other reply, including type
     * ok without session_id, calls nothing.
     */
    public static void requestPasswordResetCode(final Context context, String email, final EmailCallback callback) {
        JSONObject data = new JSONObject();
        try {
            data.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = ApiConfig.apiBaseUrl + "/user/emailrcode";
        JsonObjectRequest mRequest = new JsonObjectRequest(
            Request.Method.POST,
            url, data,
            response -> {
                try {
                    if (response.has("session_id")) {
                        String sessionId = response.getString("session_id");

                        // Saved before onSuccess, so the id is already stored when the callback
                        // runs.
                        NetworkUtils.setSessionId(context, sessionId);
                        if (!((Activity) context).isFinishing()) {
                            callback.onComplete();
                        }
                    }else if (response.has("type")) {
                        String type = response.getString("type");

                        if (type.equals("error")) {
                            // code is read only in the error branch, so a non-error typed reply
                            // without code does not throw here.
                            int code = response.getInt("code");
                            String msg = ErrorMessages.authMessage(code);

                            if (!((Activity) context).isFinishing()) {
                                callback.onError(msg);
                            }
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            },
            error -> {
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
