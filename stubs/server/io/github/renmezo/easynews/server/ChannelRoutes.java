/*
 * Channels and their feeds (f/feed/channel, search): the explore list sorted on update_date or
 * followers and paged from the last channel held, one channel, and the channel and feed searches.
 * Follow and unfollow (my_channels of the account, the channel's followers), a channel's posts (all or
 * one tag's), the home feeds (public channels) and the favourite feeds (followed channels), each paged
 * newest first from the last feed held (feed_id + pub_time), one whole feed, and feed reports. Feeds
 * go out with their day (date, yyyy-MM-dd in Japan) and their channel's logo (channel_logo_url).
 */
package io.github.renmezo.easynews.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneId;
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
                if (matches(c.param("text"), f.get("title"), f.get("summary"), f.get("content"), f.get("tag"))) hits.add(feed(c.db, f));
            }
            hits.sort((a, b) -> Long.compare(b.get("pub_time").getAsLong(), a.get("pub_time").getAsLong()));
            c.reply(Paging.hits(hits, (int) c.longParam("from", 0), (int) c.longParam("size", 10)));
        });

        r.api("PUT", "/channel/follow", c -> follow(c, true));
        r.api("PUT", "/channel/unfollow", c -> follow(c, false));
        r.api("GET", "/channel/posts", c -> {
            if (!c.app()) return;
            List<JsonObject> posts = new ArrayList<>();
            for (JsonObject f : c.db.feeds) {
                if (f.get("channel_id").getAsString().equals(c.param("channel_id"))
                        && (c.param("tag").isEmpty() || f.get("tag").getAsString().equals(c.param("tag")))) posts.add(f);
            }
            c.reply(feedPage(c, posts));
        });
        r.api("GET", "/feeds/home", c -> {
            if (!c.app()) return;
            List<JsonObject> shown = new ArrayList<>();
            for (JsonObject f : c.db.feeds) {
                JsonObject ch = Store.find(c.db.channels, "id", f.get("channel_id").getAsString());
                if (ch != null && ch.get("is_public").getAsBoolean()) shown.add(f);
            }
            c.reply(feedPage(c, shown));
        });
        r.api("GET", "/feeds/favorite", c -> {
            Store.User u = c.user();
            if (u == null) return;
            List<JsonObject> followed = new ArrayList<>();
            for (JsonObject f : c.db.feeds) {
                if (u.channels.contains(f.get("channel_id").getAsString())) followed.add(f);
            }
            c.reply(feedPage(c, followed));
        });
        r.api("GET", "/feed", c -> {
            if (!c.app()) return;
            JsonObject f = Store.find(c.db.feeds, "id", c.param("feed_id"));
            if (f == null || !f.get("channel_id").getAsString().equals(c.param("channel_id"))) c.error(40001);
            else c.reply(feed(c.db, f));
        });
        r.api("POST", "/feed/report", c -> {
            if (!c.app()) return;
            JsonObject body = c.json();
            if (AccountRoutes.str(body, "feed_id").isEmpty() || AccountRoutes.str(body, "reason").trim().isEmpty()) {
                c.error(40001);
            } else {
                c.db.reports.add(body);
                c.ok(20001);
            }
        });
    }

    private static void follow(Call c, boolean add) throws Exception {
        Store.User u = c.user();
        if (u == null) return;
        JsonObject ch = Store.find(c.db.channels, "id", AccountRoutes.str(c.json(), "channel_id"));
        if (ch == null) {
            c.error(40001);
            return;
        }
        String id = ch.get("id").getAsString();
        if (add ? u.channels.add(id) : u.channels.remove(id)) {
            ch.addProperty("followers", ch.get("followers").getAsInt() + (add ? 1 : -1));
        }
        c.ok(add ? 20001 : 20002);
    }

    /** The page of feeds (newest first) after the feed_id/pub_time cursor, under "feeds". */
    private static JsonObject feedPage(Call c, List<JsonObject> feeds) {
        List<JsonObject> page = new ArrayList<>();
        for (JsonObject f : Paging.after(feeds, "pub_time", "id", c.longParam("pub_time", 0), c.param("feed_id"))) {
            page.add(feed(c.db, f));
        }
        return Paging.page(page, "feeds");
    }

    /** A feed as the clients read it: with its day and its channel's logo. */
    static JsonObject feed(Store db, JsonObject f) {
        JsonObject o = f.deepCopy();
        o.addProperty("date", Instant.ofEpochSecond(f.get("pub_time").getAsLong()).atZone(ZoneId.of("Asia/Tokyo")).toLocalDate().toString());
        JsonObject ch = Store.find(db.channels, "id", f.get("channel_id").getAsString());
        o.addProperty("channel_logo_url", ch == null ? "" : ch.get("logo_url").getAsString());
        return o;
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
