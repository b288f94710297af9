/*
 * The client of the user's wordbook on the app's server (the words are kept per account): a page
 * of words read on from the last word held (its id and timestamp), adding a word, changing a word
 * and its note, deleting a word. Each call needs a signed-in session: an expiring one is renewed
 * first (LoginChecker), and without one the user is told to log in. A refused request or a network
 * failure is shown as a toast and reported through onError.
 */
package io.github.renmezo.easynews.util.words;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.account.api.LoginChecker;
import io.github.renmezo.easynews.api.message.ApiConfig;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.api.word.Word;
import io.github.renmezo.easynews.preferences.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All calls are static and asynchronous: each queues a Volley request and answers only through its
 * callback, with either success or onError.
 */
public class WordBook {

    /**
     * hasMore is the server's has_next flag; true means another page can be read by passing the
     * last word's id and timestamp back to loadWords.
     */
    public interface LoadWordsCallback {
        void onError();

        void onSuccess(boolean hasMore, ArrayList<Word> words);
    }

    public interface AddWordCallback {
        void onError();

        void suc();
    }

    public interface UpdateWordCallback {
        void onError();

        void suc();
    }

    public interface DeleteWordCallback {
        void onError();

        void suc();
    }

    /** The words after the one with cursorId and timestamp ("" and 0 for the first page), newest first. */
    public static void loadWords(Context context, String cursorId, long timestamp, LoadWordsCallback callback) {
        // The cursor id is URL-encoded; the first page sends an empty word_id and timestamp=0.
        String url = ApiConfig.apiBaseUrl + "/wordbook?word_id=" + Uri.encode(cursorId) + "&timestamp=" + timestamp;
        send(context, Request.Method.GET, url, null, response -> {
            // A missing words array, or a word without word_id, word or timestamp, throws
            // JSONException, which request catches and turns into onError; a missing note becomes
            // an empty string through optString.
            JSONArray array = response.getJSONArray("words");
            ArrayList<Word> words = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                words.add(new Word(o.getString("word_id"), o.getString("word"), o.optString("note"),
                        o.getLong("timestamp")));
            }
            // has_next is also required; the words reach the callback in the order the server
            // listed them.
            callback.onSuccess(response.getBoolean("has_next"), words);
        }, callback::onError);
    }

    /** callback may be null. */
    public static void addWord(Context context, String word, AddWordCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("word", word);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        send(context, Request.Method.POST, ApiConfig.apiBaseUrl + "/wordbook", body, response -> {
            // Both outcomes check callback for null, so an add with no callback still shows its
            // toasts on failure.
            if (callback != null) callback.suc();
        }, () -> {
            if (callback != null) callback.onError();
        });
    }

    public static void updateWord(Context context, String id, String word, String note, UpdateWordCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("word_id", id);
            body.put("word", word);
            body.put("note", note);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Any answer that is not of type error counts as success; its body is not read.
        send(context, Request.Method.PUT, ApiConfig.apiBaseUrl + "/wordbook", body, response -> callback.suc(),
                callback::onError);
    }

    public static void deleteWord(Context context, String id, DeleteWordCallback callback) {
        // The id goes in the query string rather than a body, URL-encoded like the load cursor.
        send(context, Request.Method.DELETE, ApiConfig.apiBaseUrl + "/wordbook?word_id=" + Uri.encode(id), null,
                response -> callback.suc(), callback::onError);
    }

    /**
     * Reads an answer that is not of type error; a JSONException it throws is caught in request
     * and reported through onError.
     */
    private interface Reply {
        void read(JSONObject response) throws JSONException;
    }

    private static void send(Context context, int method, String url, JSONObject body, Reply reply, Runnable onError) {
        // When the session is about to expire, the request is sent only after ensureSession
        // reports success; otherwise it is sent at once.
        if (LoginChecker.isSessionExpiringSoon(context)) {
            LoginChecker.ensureSession(context, new LoginChecker.LoginCallback() {
                @Override
                public void suc() {
                    request(context, method, url, body, reply, onError);
                }

                @Override
                public void err(String msg) {
                    // A failed renewal shows the message LoginChecker gives and ends in onError;
                    // no request is sent.
                    UiUtils.showToast(msg, Toast.LENGTH_SHORT);
                    onError.run();
                }
            });
        } else {
            request(context, method, url, body, reply, onError);
        }
    }

    private static void request(Context context, int method, String url, JSONObject body, Reply reply, Runnable onError) {
        JsonObjectRequest request = new JsonObjectRequest(method, url, body, response -> {
            try {
                // An answer of type error counts as a refusal even though the HTTP call succeeded;
                // its code is not read, and only the generic failure toast is shown.
                if ("error".equals(response.optString("type"))) {
                    UiUtils.showToast(UiUtils.getString2(R.string.action_failed), Toast.LENGTH_SHORT);
                    onError.run();
                } else {
                    reply.read(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                onError.run();
            }
        }, error -> {
            // In debug builds the toast and the console line carry the URL and the Volley error;
            // otherwise only the generic network text is shown.
            if (ELer.DEBUG) {
                String message = UiUtils.getString2(R.string.network_unavailable) + " " + url + " " + error.toString();
                System.out.println("Req Error: " + message);
                UiUtils.showToast(message, Toast.LENGTH_SHORT);
            } else {
                UiUtils.showToast(UiUtils.getString2(R.string.network_unavailable), Toast.LENGTH_SHORT);
            }
            onError.run();
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // Volley calls getHeaders when it sends the request, so the session id is read
                // then, not when the request object is built.
                headers.put("Authorization", "Bearer " + NetworkUtils.getSessionId(context));
                return headers;
            }
        };
        // The request is queued through ELer.getInstance(), and the method returns before any
        // answer arrives.
        ELer.getInstance().addToRequestQueue(request);
    }
}
