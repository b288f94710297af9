/*
 * Fetches podcast metadata and search suggestions with Volley JSON requests, and keeps the user's
 * podcast links in preferences as one joined string. Both public fetch methods consult
 * TokenManager first. They either fetch a token before calling a private request builder or call
 * it directly. The builder adds a Bearer header from AuthManager.getIpa, parses the JSON reply and
 * delivers it through a callback interface. Results are delivered only while the Context, which
 * must be an Activity, is not finishing. Network and parse failures never reach the callback.
 */
package io.github.renmezo.easynews.network;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.api.message.ApiConfig;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.podcast.Podcast;
import io.github.renmezo.easynews.preferences.AuthManager;
import io.github.renmezo.easynews.preferences.PodcastPrefs;
import io.github.renmezo.easynews.token.TokenManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PodcastFetcher {

    /**
     * When isTokenValid returns true, the batch request waits for fetchToken and runs only from
     * suc; otherwise it is sent at once. If the token fetch fails, the user sees a toast and
     * callback is never called.
     */
    public static void loadPodcasts(Context context, ArrayList<String> links, final PodcastListCallback callback) {
        if (TokenManager.isTokenValid(context)) {
            TokenManager.fetchToken(context, new TokenManager.TokenCallback() {
                // pk nạp thành công
                @Override
                public void suc() {
                    requestPodcastBatch(context, links, callback);
                }
                // pk nạp thất bại, báo lỗi dịch vụ từ chối trả dữ liệu
                @Override
                public void onError() {
                    Toast.makeText(context, context.getString(R.string.service_error_T_api), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            requestPodcastBatch(context, links, callback);
        }
    }

    public static ArrayList<String> getSavedLinks(Context context) {
        String searchHistory = PodcastPrefs.getSearchHistory(context);
        // This check comes first because splitting an empty string yields one empty element, which
        // would otherwise show up as a blank link.
        if (searchHistory.isEmpty()) {
            return new ArrayList<>();
        } else {
            // split treats the separator as a regex, but it holds only letters and digits, so it
            // matches literally. For example, "a" + separator + "b" gives [a, b], and trailing
            // empty pieces are dropped.
            return new ArrayList<>(Arrays.asList(searchHistory.split("LY1428LZH")));
        }
    }

    /**
     * Joins with the same separator that getSavedLinks splits on, so the two round-trip as long as
     * no link contains it. An empty list is stored as an empty string and reads back as an empty
     * list.
     */
    public static void saveLinks(Context context, ArrayList<String> linkList) {
        PodcastPrefs.setSearchHistory(context, StringUtils.join(linkList, "LY1428LZH"));
    }

    // Gợi ý tìm kiếm
    public static void searchSuggestions(Context context, String text, final SuggestionCallback callback) {
        // check token valid
        if (TokenManager.isTokenValid(context)) {
            // Uses the same token gate as loadPodcasts: with isTokenValid true, the suggestion
            // request is sent only after suc, and a failed fetch shows a toast with no callback.
            TokenManager.fetchToken(context, new TokenManager.TokenCallback() {
                // pk nạp thành công
                @Override
                public void suc() {
                    requestSuggestions(context, text, callback);
                }
                // pk nạp thất bại, báo lỗi dịch vụ từ chối trả dữ liệu
                @Override
                public void onError() {
                    Toast.makeText(context, context.getString(R.string.service_error_T_api), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            requestSuggestions(context, text, callback);
        }
    }

    private static void requestPodcastBatch(Context context, ArrayList<String> list, final PodcastListCallback callback) {
        String url = ApiConfig.apiBaseUrl  + "/podcast/batch";

        // The body has the form {"links": [link1, link2, ...]} in the list's order. If building it
        // throws, the error is only printed and the request still goes out with whatever params
        // holds.
        JSONObject params = new JSONObject();
        try {
            JSONArray linksArray = new JSONArray();
            for (String link : list) {
                linksArray.put(link);
            }
            params.put("links", linksArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // method 1 = POST
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, params, response -> {
            // A missing podcasts key or a malformed element throws JSONException, which is printed
            // and drops the whole batch without calling callback.
            try {
                // Parse podcasts
                JSONArray podcastsArray = response.getJSONArray("podcasts");
                List<Podcast> podcasts = new ArrayList<>();
                for (int i = 0; i < podcastsArray.length(); i++) {
                    JSONObject podcastObj = podcastsArray.getJSONObject(i);
                    // Parse các trường
                    String pod_id = (podcastObj.has("pod_id")) ? podcastObj.getString("pod_id") : "";
                    // Each absent field falls back to a fixed default, so a partial object still
                    // yields a Podcast. Text fields become empty strings, is_public becomes false,
                    // favorites and create_date become 0, and categories becomes an empty array.
                    String link = (podcastObj.has("link")) ? podcastObj.getString("link") : "";
                    Boolean is_public = (podcastObj.has("is_public")) ? podcastObj.getBoolean("is_public") : false;
                    String title = (podcastObj.has("title")) ? podcastObj.getString("title") : "";
                    String description = (podcastObj.has("description")) ? podcastObj.getString("description") : "";
                    String language = (podcastObj.has("language")) ? podcastObj.getString("language") : "";
                    String author = (podcastObj.has("author")) ? podcastObj.getString("author") : "";
                    String imageUrl = (podcastObj.has("image_url")) ? podcastObj.getString("image_url") : "";
                    int favorites = (podcastObj.has("favorites")) ? podcastObj.getInt("favorites") : 0;
                    long createDate = (podcastObj.has("create_date")) ? podcastObj.getLong("create_date") : 0;
                    // Parse mảng categories
                    String[] categories = new String[0];
                    // categories keeps the server's order. A present but non-array value throws
                    // and aborts the whole response.
                    if (podcastObj.has("categories")) {
                        JSONArray categoriesArray = podcastObj.getJSONArray("categories");
                        categories = new String[categoriesArray.length()];
                        for (int j = 0; j < categoriesArray.length(); j++) {
                            categories[j] = categoriesArray.getString(j);
                        }
                    }
                    // Tạo đối tượng Podcast
                    Podcast podcast = new Podcast(pod_id, link, is_public, title, description, language, author,
                            imageUrl, favorites, createDate, categories);
                    // Only entries whose is_public is true are kept. For example, three objects
                    // with is_public true, false and missing produce a one-element list.
                    if (is_public) podcasts.add(podcast);
                }
                // Trả kết quả qua callback
                if (!((Activity) context).isFinishing()) {
                    // Reached only if context is an Activity that is not finishing. A non-Activity
                    // Context makes the cast throw ClassCastException, which the JSONException
                    // catch does not handle.
                    callback.onPodcastsLoaded(podcasts);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
            // Debug builds put the URL and the Volley error text in both the toast and stdout;
            // release builds show only the generic network message. Either way, callback is not
            // called.
            if (ELer.DEBUG) {
                String err_msg = UiUtils.getString2(R.string.network_unavailable) + " " + url + " " + error.toString();
                System.out.println("Req Error: " + err_msg);
                UiUtils.showToast(err_msg, Toast.LENGTH_SHORT);
            } else {
                UiUtils.showToast(UiUtils.getString2(R.string.network_unavailable), Toast.LENGTH_SHORT);
            }
        }) {
            // Volley asks for headers when it sends the request, so the token is read from
            // AuthManager at send time rather than when the request object is created.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                String IPA = AuthManager.getIpa(context);
                headers.put("Authorization", "Bearer " + IPA);
                return headers;
            }
        };

        ELer.getRequestQueue().add(request);
    }
    private static void requestSuggestions(Context context, String text, final SuggestionCallback callback) {
        // Uri.encode percent-escapes the text, so "cat & dog" becomes cat%20%26%20dog and cannot
        // break the query string.
        String url = ApiConfig.apiBaseUrl  + "/es/suggest/pod?text=" + Uri.encode(text);

        // Tạo yêu cầu JsonArrayRequest (method 0 = GET)
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null,
                response -> {
                    try {
                        // Xử lý phản hồi JSON
                        Map<String, Set<String>> result = new HashMap<>();
                        // Groups suggestions by lower-cased text, with a set of links per key, so
                        // case variants merge and duplicate links collapse. For example, News→a,
                        // news→b and NEWS→a give {news=[a, b]}.
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject obj = response.getJSONObject(i);
                            // getString throws when text or link is missing, and the catch then
                            // discards every suggestion already collected.
                            String key = obj.getString("text").toLowerCase();
                            String value = obj.getString("link");

                            // Thêm giá trị vào Set của từ khóa
                            if (result.containsKey(key)) {
                                Set<String> values = result.get(key);
                                values.add(value);
                                result.put(key, values);
                            } else {
                                Set<String> values = new HashSet<>();
                                values.add(value);
                                result.put(key, values);
                            }
                        }

                        // Trả về kết quả qua callback
                        if (!((Activity) context).isFinishing()) {
                            // An empty response array delivers an empty map, under the same
                            // Activity precondition as the batch request.
                            callback.onSuggestionsLoaded(result);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                    if (ELer.DEBUG) {
                        String err_msg = UiUtils.getString2(R.string.network_unavailable) + " " + url + " " + error.toString();
                        System.out.println("Req Error: " + err_msg);
                        UiUtils.showToast(err_msg, Toast.LENGTH_SHORT);
                    } else {
                        UiUtils.showToast(UiUtils.getString2(R.string.network_unavailable), Toast.LENGTH_SHORT);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                String IPA = AuthManager.getIpa(context);
                headers.put("Authorization", "Bearer " + IPA);
                return headers;
            }
        };

        // Thêm yêu cầu vào hàng đợi
        ELer.getRequestQueue().add(jsonArrayRequest);
    }

    /**
     * Called once with the public podcasts of a successful batch response, possibly an empty list;
     * never called on failure.
     */
    public interface PodcastListCallback {
        void onPodcastsLoaded(List<Podcast> podcasts);
    }
    /**
     * Maps each lower-cased suggestion text to the distinct links returned for it.
     */
    public interface SuggestionCallback {
        void onSuggestionsLoaded(Map<String, Set<String>> result);
    }
}
