/*
 * Client for the backend's lesson reads: the lesson list (sorted on last_updated_date or likes,
 * filtered by level 1-3 and category 1-6, 0 = all, paged from the last lesson held), one lesson,
 * the classes of a lesson (paged from the last class held) and the latest update time of all
 * lessons. As in PodcastApi, an API token is fetched first when needed and sent as a Bearer
 * header; replies reach the callbacks on the main thread, failures only show a toast.
 */
package io.github.renmezo.easynews.lessonfavorite;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.api.message.ApiConfig;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.preferences.AuthManager;
import io.github.renmezo.easynews.token.TokenManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LessonRepository {

    public interface LessonsLoadedCallback {
        void onLessonsLoaded(boolean hasMore, List<Lesson> lessons);
    }

    public interface LessonLoadCallback {
        void onLessonLoaded(Lesson lesson);
    }

    public interface MoreLessonsCallback {
        void onLessonsLoaded(boolean hasMore, List<ClassItem> classes);
    }

    public interface LatestUpdatedTimeCallback {
        void onLoaded(long latestUpdatedTime);
    }

    /**
     * @param lastKey id of the last lesson held, "" for the first page
     * @param latestUpdated its update time (s), -1 for the first page
     * @param likes its like count, -1 for the first page
     */
    public static void loadLessons(Context context, String sortKey, int level, int category, String lastKey,
                                   long latestUpdated, int likes, LessonsLoadedCallback callback) {
        String url = ApiConfig.apiBaseUrl + "/lessons?sort_key=" + sortKey + "&level=" + level + "&category=" + category;
        if (!lastKey.isEmpty()) {
            url += "&last_key=" + lastKey + "&last_updated_date=" + latestUpdated + "&likes=" + likes;
        }
        get(context, url, response -> {
            List<Lesson> lessons = new ArrayList<>();
            JSONArray array = response.optJSONArray("lessons");
            for (int i = 0; array != null && i < array.length(); i++) {
                lessons.add(parseLesson(array.optJSONObject(i)));
            }
            callback.onLessonsLoaded(response.optBoolean("has_next"), lessons);
        });
    }

    public static void loadLesson(Context context, String lessonId, LessonLoadCallback callback) {
        get(context, ApiConfig.apiBaseUrl + "/lesson?lesson_id=" + lessonId, response -> {
            if (!response.has("type")) {
                callback.onLessonLoaded(parseLesson(response));
            }
        });
    }

    /**
     * @param lastKey key of the last class held, "" for the first page
     * @param index its index, 0 for the first page
     */
    public static void loadClasses(Context context, String lessonId, String lastKey, int index, MoreLessonsCallback callback) {
        String url = ApiConfig.apiBaseUrl + "/lesson/classes?lesson_id=" + lessonId + "&last_key=" + lastKey + "&index=" + index;
        get(context, url, response -> {
            List<ClassItem> classes = new ArrayList<>();
            JSONArray array = response.optJSONArray("classes");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                classes.add(new ClassItem(o.optString("key"), o.optInt("index"), o.optInt("type"),
                        o.optString("title"), o.optString("summary"), o.optLong("create_time"), o.optInt("count"),
                        o.optString("cover_url"), o.optString("audio_url"), o.optString("video_url"),
                        o.optString("content")));
            }
            callback.onLessonsLoaded(response.optBoolean("has_next"), classes);
        });
    }

    public static void fetchLatestUpdatedTime(Context context, LatestUpdatedTimeCallback callback) {
        get(context, ApiConfig.apiBaseUrl + "/lessons/latest", response -> {
            if (response.has("latest_updated_date")) {
                callback.onLoaded(response.optLong("latest_updated_date"));
            }
        });
    }

    private static Lesson parseLesson(JSONObject o) {
        JSONArray array = o.optJSONArray("categories");
        String[] categories = new String[array == null ? 0 : array.length()];
        for (int i = 0; i < categories.length; i++) {
            categories[i] = array.optString(i);
        }
        return new Lesson(o.optString("id"), o.optString("title"), o.optString("description"),
                o.optString("level"), o.optString("image_name"), o.optBoolean("free"), categories,
                o.optString("author_id"), o.optString("author_name"), o.optLong("create_date"),
                o.optLong("update_date"), o.optInt("like_count"), o.optInt("dislike_count"),
                o.optInt("comment_count"), o.optInt("class_count"));
    }

    /** GET with the API token, fetched first when needed. */
    private static void get(Context context, String url, Response.Listener<JSONObject> listener) {
        TokenManager.withToken(context, () -> request(context, url, listener));
    }

    private static void request(Context context, String url, Response.Listener<JSONObject> listener) {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(0 /* GET */, url, null, listener,
                error -> {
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
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + AuthManager.getIpa(context));
                return headers;
            }
        };
        ELer.getInstance().addToRequestQueue(jsonObjectRequest);
    }
}
