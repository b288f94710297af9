/*
 * Looks a word up in the app server's dictionary: GET /dictionary?word= -> {entries: [WordEntry]}
 * (Bearer API token, fetched first when needed). An error reply or a failed request calls onError.
 */
package io.github.renmezo.easynews.dictionary;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;

import io.github.renmezo.easynews.utils.google_language.GoogleLanguageUtils;

import java.util.ArrayList;

import org.json.JSONArray;

public class DictionaryService {

    public interface DictionaryCallback {
        void onError();

        void suc(ArrayList<WordEntry> entries);
    }

    public static void lookup(Context context, String word, DictionaryCallback callback) {
        GoogleLanguageUtils.send(context, Request.Method.GET, "/dictionary?word=" + Uri.encode(word), null, response -> {
            JSONArray array = response.optJSONArray("entries");
            if (array == null) {
                callback.onError();
                return;
            }
            ArrayList<WordEntry> entries = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                entries.add(new WordEntry(array.optJSONObject(i)));
            }
            callback.suc(entries);
        }, callback::onError);
    }
}
