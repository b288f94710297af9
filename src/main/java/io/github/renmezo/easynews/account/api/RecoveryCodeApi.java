/*
 * Checks a verification code with the backend. verifyCode posts {"verification_code": code} to
 * /user/verifycode as a Volley request on the shared ELer queue, with the Bearer rcode attached,
 * and reports the server's verdict through a ResultCallback. Unlike the other recovery calls, it
 * neither reads nor writes stored session data.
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
import io.github.renmezo.easynews.api.message.ErrorMessages;
import io.github.renmezo.easynews.api.message.ResultCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RecoveryCodeApi {
    /**
     * Type ok maps to onSuccess and type error to onError, each with the ErrorMessages text for
     * code. Other replies and JSON parse failures reach no callback, and network failures only
     * toast. The context must be an Activity for the isFinishing cast.
     */
    public static void verifyCode(final Context context, final String code, final ResultCallback callback, String rcode) {
        JSONObject data = new JSONObject();
        try {
            data.put("verification_code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = ApiConfig.apiBaseUrl + "/user/verifycode";
        JsonObjectRequest mRequest = new JsonObjectRequest(
            Request.Method.POST,
            url, data,
            response -> {
                try {
                    if (response.has("type")) {
                        String type = response.getString("type");
                        // Named code1 because a lambda body may not redeclare the enclosing
                        // parameter code. getInt throws if code is absent, which lands in the
                        // catch.
                        int code1 = response.getInt("code");
                        String msg = ErrorMessages.authMessage(code1);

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
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            },
            error -> {
                // DEBUG builds add the url and the Volley error to the toast and print it. Release
                // builds toast only the network_unavailable string.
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
                params.put("Authorization", "Bearer " + rcode);
                return params;
            }
        };
        // Access the RequestQueue through your singleton class.
        ELer.getInstance().addToRequestQueue(mRequest);
    }
}
