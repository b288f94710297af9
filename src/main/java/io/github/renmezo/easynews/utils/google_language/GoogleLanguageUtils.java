/*
 * Translation and language detection through the app server's language endpoints (Bearer API
 * token): POST /language/translate {text, source ("" = detect), target} -> {text} and
 * POST /language/detect {text} -> {language_code, language_name}; errors come as
 * {type: "error", code} and are told by ErrorMessages.languageMessage. fetchLanguageLists reads the
 * translation language list that LanguageEngine keeps in LanguagePrefs.
 */
package io.github.renmezo.easynews.utils.google_language;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.api.message.ApiConfig;
import io.github.renmezo.easynews.api.message.ErrorMessages;
import io.github.renmezo.easynews.api.message.LanguageDetectCallback;
import io.github.renmezo.easynews.api.message.TranslateCallback;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.preferences.AuthManager;
import io.github.renmezo.easynews.preferences.LanguagePrefs;
import io.github.renmezo.easynews.token.TokenManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleLanguageUtils {

    /** {names, codes} of the cached translation languages, or null when there is no usable list. */
    public static ArrayList<String>[] fetchLanguageLists(Context context) {
        return namesAndCodes(LanguagePrefs.getSupportTranslationLanguagesJson(context));
    }

    /** {names, codes} of a cached language list ([{code, name}]), or null when there is no usable list. */
    static ArrayList<String>[] namesAndCodes(String json) {
        try {
            JSONArray languages = new JSONArray(json);
            if (languages.length() == 0) {
                return null;
            }
            ArrayList<String> names = new ArrayList<>();
            ArrayList<String> codes = new ArrayList<>();
            for (int i = 0; i < languages.length(); i++) {
                JSONObject language = languages.getJSONObject(i);
                names.add(language.getString("name"));
                codes.add(language.getString("code"));
            }
            @SuppressWarnings("unchecked")
            ArrayList<String>[] lists = new ArrayList[]{names, codes};
            return lists;
        } catch (JSONException e) {
            return null;
        }
    }

    /** Position of the code in codes, or 0 (the first language) when it is not there. */
    public static int findIndex(String code, ArrayList<String> codes) {
        int index = codes.indexOf(code);
        return index < 0 ? 0 : index;
    }

    public static void translate(Context context, String sourceCode, String targetCode, String text, TranslateCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("text", text);
            body.put("source", sourceCode == null ? "" : sourceCode);
            body.put("target", targetCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        send(context, Request.Method.POST, "/language/translate", body, response -> {
            if (response.has("text")) {
                callback.onResult(response.optString("text"));
            } else {
                callback.onError(ErrorMessages.languageMessage(response.optInt("code")));
            }
        }, () -> callback.onError(UiUtils.getString2(R.string.network_unavailable)));
    }

    public static void detectLanguage(Context context, String text, LanguageDetectCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("text", text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        send(context, Request.Method.POST, "/language/detect", body, response -> {
            if (response.has("language_code")) {
                callback.onResult(response.optString("language_name"), response.optString("language_code"));
            } else {
                UiUtils.showSnackbar(ErrorMessages.languageMessage(response.optInt("code")));
                callback.onCancel();
            }
        }, callback::onCancel);
    }

    /** Fetches the API token first when needed, then sends body to the path under apiBaseUrl. */
    public static void send(Context context, int method, String path, JSONObject body, Response.Listener<JSONObject> listener, Runnable onFailure) {
        if (TokenManager.isTokenValid(context)) {
            TokenManager.fetchToken(context, new TokenManager.TokenCallback() {
                @Override
                public void suc() {
                    request(context, method, path, body, listener, onFailure);
                }

                @Override
                public void onError() {
                    onFailure.run();
                }
            });
        } else {
            request(context, method, path, body, listener, onFailure);
        }
    }

    private static void request(Context context, int method, String path, JSONObject body, Response.Listener<JSONObject> listener, Runnable onFailure) {
        JsonObjectRequest request = new JsonObjectRequest(method, ApiConfig.apiBaseUrl + path, body, listener,
                error -> onFailure.run()) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + AuthManager.getIpa(context));
                return headers;
            }
        };
        ELer.getInstance().addToRequestQueue(request);
    }
}
