/*
 * Channels and their feeds (f/feed/channel, search): the explore list sorted on update_date or
 * followers and paged from the last channel held, one channel, and the channel and feed searches.
 */
package io.github.renmezo.easynews.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class ChannelRoutes {
    private ChannelRoutes() {
    }

    static void add(Router r) {
        r.api("GET", "/channels", c -> {
            if (!c.app()) return;
            String key = c.param("sort_key").equals("followers") ? "followers" : "update_date";
            List<JsonObject> shown = new ArrayList<>();
            for (JsonObject ch : c.db.channels) {
                if (!c.param("public").equals("true") || ch.get("is_public").getAsBoolean()) shown.add(ch);
            }
            String cursorId = c.param("channel_id");
            long cursorValue = c.longParam(key, Long.MIN_VALUE);
            JsonObject cursor = Store.find(c.db.channels, "id", cursorId);
            if (cursorValue == Long.MIN_VALUE && cursor != null) cursorValue = cursor.get(key).getAsLong();
            c.reply(Paging.page(Paging.after(shown, key, "id", cursorValue, cursorId), "channels"));
        });
        r.api("GET", "/channel", c -> {
            if (!c.app()) return;
            JsonObject ch = Store.find(c.db.channels, "id", c.param("channel_id"));
            if (ch == null) c.error(40001);
            else c.reply(ch);
        });
        r.api("GET", "/channels/search", c -> {
            if (!c.app()) return;
            List<JsonObject> hits = new ArrayList<>();
            for (JsonObject ch : c.db.channels) {
                if (ch.get("is_public").getAsBoolean()
                        && matches(c.param("text"), ch.get("title"), ch.get("description"), ch.get("tags"))) hits.add(ch);
            }
            c.reply(Paging.hits(hits, (int) c.longParam("from", 0), (int) c.longParam("size", 10)));
        });
        r.api("GET", "/feeds/search", c -> {
            if (!c.app()) return;
            List<JsonObject> hits = new ArrayList<>();
            for (JsonObject f : c.db.feeds) {
                if (matches(c.param("text"), f.get("title"), f.get("summary"), f.get("content"), f.get("tag"))) hits.add(f);
            }
            hits.sort((a, b) -> Long.compare(b.get("pub_time").getAsLong(), a.get("pub_time").getAsLong()));
            c.reply(Paging.hits(hits, (int) c.longParam("from", 0), (int) c.longParam("size", 10)));
        });
    }

    /** Whether the text (case aside, HTML tags and ruby readings aside) occurs in one of the fields. */
    static boolean matches(String text, JsonElement... fields) {
        String wanted = text.trim().toLowerCase(Locale.ROOT);
        if (wanted.isEmpty()) return false;
        for (JsonElement f : fields) {
            if (f == null) continue;
            StringBuilder value = new StringBuilder();
            for (JsonElement e : f.isJsonArray() ? f.getAsJsonArray() : List.of(f)) value.append(e.getAsString()).append('\n');
            if (plain(value.toString()).toLowerCase(Locale.ROOT).contains(wanted)) return true;
        }
        return false;
    }

    static String plain(String html) {
        return html.replaceAll("<rt>.*?</rt>", "").replaceAll("<[^>]*>", "");
    }
}
