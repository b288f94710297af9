/*
 * Lessons (lessonfavorite.LessonRepository, LessonFavorite): the list sorted on last_updated_date or
 * likes, filtered by level (1 N5/N4, 2 N3/N2, 3 N1) and category (1 grammar, 2 vocabulary, 3 kanji,
 * 4 conversation, 5 listening, 6 reading), paged from the last lesson held; one lesson; the classes
 * of a lesson in index order, paged from the last class held; the latest update time of all
 * lessons; adding a lesson to the user's favourites and taking it out (my_lessons of the account).
 * Like and dislike counts add the votes given (LikeRoutes) to the seeded ones. Codes as for
 * podcast favourites.
 */
package io.github.renmezo.easynews.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class LessonRoutes {
    private static final List<List<String>> LEVELS = Arrays.asList(
            Arrays.asList("N5", "N4"), Arrays.asList("N3", "N2"), Arrays.asList("N1"));
    private static final List<String> CATEGORIES = Arrays.asList(
            "grammar", "vocabulary", "kanji", "conversation", "listening", "reading");

    private LessonRoutes() {
    }

    static void add(Router r) {
        r.api("GET", "/lessons", c -> {
            if (!c.app()) return;
            long level = c.longParam("level", 0), category = c.longParam("category", 0);
            List<JsonObject> shown = new ArrayList<>();
            for (JsonObject l : c.db.lessons) {
                if (level >= 1 && level <= LEVELS.size()
                        && !LEVELS.get((int) level - 1).contains(l.get("level").getAsString())) continue;
                if (category >= 1 && category <= CATEGORIES.size()
                        && !strings(l.getAsJsonArray("categories")).contains(CATEGORIES.get((int) category - 1))) continue;
                shown.add(summary(c.db, l));
            }
            boolean byLikes = c.param("sort_key").equals("likes");
            String key = byLikes ? "like_count" : "update_date";
            long cursorValue = c.longParam(byLikes ? "likes" : "last_updated_date", 0);
            List<JsonObject> rest = Paging.after(shown, key, "id", cursorValue, c.param("last_key"));
            c.reply(Paging.page(rest, "lessons"));
        });
        r.api("GET", "/lesson", c -> {
            if (!c.app()) return;
            JsonObject l = Store.find(c.db.lessons, "id", c.param("lesson_id"));
            if (l == null) c.error(40009);
            else c.reply(summary(c.db, l));
        });
        r.api("GET", "/lesson/classes", c -> {
            if (!c.app()) return;
            JsonObject l = Store.find(c.db.lessons, "id", c.param("lesson_id"));
            if (l == null) {
                c.error(40009);
                return;
            }
            long index = c.longParam("index", 0);
            List<JsonObject> rest = new ArrayList<>();
            for (JsonElement e : l.getAsJsonArray("classes")) {
                if (e.getAsJsonObject().get("index").getAsLong() > index) rest.add(e.getAsJsonObject());
            }
            rest.sort((a, b) -> Long.compare(a.get("index").getAsLong(), b.get("index").getAsLong()));
            c.reply(Paging.page(rest, "classes"));
        });
        r.api("GET", "/lessons/latest", c -> {
            if (!c.app()) return;
            long latest = 0;
            for (JsonObject l : c.db.lessons) latest = Math.max(latest, l.get("update_date").getAsLong());
            JsonObject o = new JsonObject();
            o.addProperty("latest_updated_date", latest);
            c.reply(o);
        });
        r.api("POST", "/lesson/favorite", c -> favorite(c, true));
        r.api("DELETE", "/lesson/disfavor", c -> favorite(c, false));
    }

    private static void favorite(Call c, boolean add) throws Exception {
        Store.User u = c.user();
        if (u == null) return;
        String id = AccountRoutes.str(c.json(), "lesson_id");
        if (Store.find(c.db.lessons, "id", id) == null) c.error(40009);
        else if (add ? !u.lessons.add(id) : !u.lessons.remove(id)) c.error(add ? 40012 : 40013);
        else c.ok(add ? 20003 : 20004);
    }

    /** The lesson as the lists give it: without its classes, with their count and the votes given. */
    private static JsonObject summary(Store db, JsonObject l) {
        JsonObject o = l.deepCopy();
        o.addProperty("class_count", o.getAsJsonArray("classes").size());
        o.remove("classes");
        int likes = 0, dislikes = 0;
        for (JsonObject vote : db.likes.values()) {
            if (vote.get("dlike_type").getAsString().equals("LESSON") && vote.get("dlike_id").getAsString().equals(l.get("id").getAsString())) {
                if (vote.get("like").getAsBoolean()) likes++;
                else dislikes++;
            }
        }
        o.addProperty("like_count", o.get("like_count").getAsInt() + likes);
        o.addProperty("dislike_count", o.get("dislike_count").getAsInt() + dislikes);
        return o;
    }

    private static List<String> strings(JsonArray array) {
        List<String> list = new ArrayList<>();
        for (JsonElement e : array) list.add(e.getAsString());
        return list;
    }
}
