/*
 * Fetches a key from the app's API with one Volley GET request and hands it to a callback. The
 * request goes on the app-wide queue held by ELer. The success listener passes the JSON "key"
 * field on, while the error listener only shows a toast, so the callback is reached only on
 * success.
 */
package io.github.renmezo.easynews.api.message;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyLoader {
    public static void fetchKey(Context context,
                                KeyCallback keyCallback) {

        String url = ApiConfig.apiBaseUrl + "/s/glk";

        JsonObjectRequest kr = new JsonObjectRequest(Request.Method.GET, url, null,
                (JSONObject response) -> {
                    try {
                        // When the response lacks "key", or getString throws, the callback is
                        // never called, so callers cannot count on it firing.
                        if (response.has("key")) {
                            keyCallback.onSuccess(response.getString("key"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                    // Debug builds also print and toast the URL and the Volley error; other builds
                    // show only the generic message. A length of 0 is Toast.LENGTH_SHORT.
                    if (ELer.DEBUG) {
                        String err = UiUtils.getString2(R.string.network_unavailable) + " " +
                                url + " " + error.toString();
                        System.out.println("Req Error: " + err);
                        UiUtils.showToast(err, 0);
                    } else {
                        UiUtils.showToast(
                                UiUtils.getString2(R.string.network_unavailable), 0);
                    }
                });
        ELer.getInstance().addToRequestQueue(kr);

    }

    public interface KeyCallback {
        void onSuccess(String key);
    }
}
