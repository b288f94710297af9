/*
 * Analyses a text word by word on the app server: POST /syntax/text {text} -> {html, tokens}. The
 * HTML has each word as a link https://meta.data/?<id> (ruby over its kanji), and tokens the
 * analysis of each linked word by id. An error reply or a failed request calls onError.
 */
package io.github.renmezo.easynews.dictionary;

import android.content.Context;

import com.android.volley.Request;

import io.github.renmezo.easynews.utils.google_language.GoogleLanguageUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MecabService {

    public interface MecabCallback {
        void onError();

        void onSuccess(String html, Map<String, HtmlCleaner> tokens);
    }

    public static void lookup(Context context, String text, MecabCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("text", text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        GoogleLanguageUtils.send(context, Request.Method.POST, "/syntax/text", body, response -> {
            if (response.has("html")) {
                callback.onSuccess(response.optString("html"), HtmlCleaner.fromTokens(response.optJSONObject("tokens")));
            } else {
                callback.onError();
            }
        }, callback::onError);
    }
}
