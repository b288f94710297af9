/*
 * Podcasts (podcast.PodcastApi, network.PodcastFetcher): the catalogue sorted on create_date or
 * favorites, by category, paged from the last podcast held; one podcast; a batch; title
 * suggestions; the detail with episodes (for a link the stand-in doesn't hold, it reads the RSS
 * feed at that address, as the contribution screen expects); contributing a podcast; favourites.
 * Codes are those ErrorMessages.podcastMessage and podcastToTextMessage map.
 */
package io.github.renmezo.easynews.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

final class PodcastRoutes {
    private PodcastRoutes() {
    }

    static void add(Router r) {
        r.api("GET", "/podcasts", c -> {
            if (!c.app()) return;
            String key = c.param("sort_key").equals("favorites") ? "favorites" : "create_date";
            String group = category(c.param("group"));
            List<JsonObject> shown = new ArrayList<>();
            for (JsonObject p : c.db.podcasts) {
                if (!listed(p)) continue;
                if (!group.isEmpty() && !categories(p).contains(group)) continue;
                shown.add(p);
            }
            JsonObject cursor = c.param("link").isEmpty() ? null : c.db.podcast(c.param("link"));
            String cursorId = cursor == null ? "" : cursor.get("link").getAsString();
            long cursorValue = c.longParam(key, cursor == null ? 0 : cursor.get(key).getAsLong());
            List<JsonObject> page = new ArrayList<>();
            for (JsonObject p : Paging.after(shown, key, "link", cursorValue, cursorId)) page.add(summary(p));
            c.reply(Paging.page(page, "podcasts"));
        });
        r.api("GET", "/podcast", c -> {
            if (!c.app()) return;
            JsonObject p = c.db.podcast(c.param("link"));
            if (p == null) c.error(40002);
            else c.reply(summary(p));
        });
        r.api("POST", "/podcast/batch", c -> {
            if (!c.app()) return;
            JsonArray found = new JsonArray();
            JsonElement links = c.json().get("links");
            if (links != null && links.isJsonArray()) {
                for (JsonElement link : links.getAsJsonArray()) {
                    JsonObject p = c.db.podcast(link.getAsString());
                    if (p != null) found.add(summary(p));
                }
            }
            JsonObject o = new JsonObject();
            o.add("podcasts", found);
            c.reply(o);
        });
        r.api("GET", "/es/suggest/pod", c -> {
            if (!c.app()) return;
            JsonArray suggestions = new JsonArray();
            String text = c.param("text").trim().toLowerCase(Locale.ROOT);
            for (JsonObject p : c.db.podcasts) {
                if (listed(p) && !text.isEmpty() && p.get("title").getAsString().toLowerCase(Locale.ROOT).contains(text)) {
                    JsonObject s = new JsonObject();
                    s.addProperty("text", p.get("title").getAsString());
                    s.addProperty("link", p.get("link").getAsString());
                    suggestions.add(s);
                }
            }
            c.reply(suggestions);
        });
        r.api("POST", "/podcast/detail", c -> {
            if (!c.app()) return;
            JsonObject p = lookUp(c, AccountRoutes.str(c.json(), "link").trim());
            if (p == null) {
                c.error(40002);
                return;
            }
            JsonObject o = summary(p);
            o.add("items", p.get("items"));
            c.reply(o);
        });
        // contributing a podcast: no Authorization header, the contributor is named by user_id
        r.api("POST", "/podcast", c -> {
            JsonObject body = c.json();
            if (!c.db.users.containsKey(AccountRoutes.str(body, "user_id"))) {
                c.error(40001);
                return;
            }
            String link = AccountRoutes.str(body, "link").trim();
            JsonObject known = c.db.podcast(link);
            if (known != null && known.has("contributor")) {
                c.error(40008);
                return;
            }
            JsonObject p = known != null ? known : lookUp(c, link);
            if (p == null) {
                c.error(40001);
            } else {
                // waits for approval before it is listed
                p.addProperty("contributor", AccountRoutes.str(body, "user_id"));
                c.ok(20001);
            }
        });
        r.api("PUT", "/podcast/favorite", c -> favorite(c, true));
        r.api("PUT", "/podcast/disfavor", c -> favorite(c, false));
    }

    private static void favorite(Call c, boolean add) throws Exception {
        Store.User u = c.user();
        if (u == null) return;
        JsonObject p = c.db.podcast(AccountRoutes.str(c.json(), "link"));
        if (p == null) {
            c.error(40009);
            return;
        }
        String link = p.get("link").getAsString();
        if (add ? !u.podcasts.add(link) : !u.podcasts.remove(link)) {
            c.error(add ? 40012 : 40013);
            return;
        }
        p.addProperty("favorites", p.get("favorites").getAsInt() + (add ? 1 : -1));
        c.ok(add ? 20003 : 20004);
    }

    private static boolean listed(JsonObject p) {
        return p.get("is_public").getAsBoolean() && p.get("is_approved").getAsBoolean();
    }

    /** "health+fitness", "health fitness", "Health_Fitness" all name the category health_fitness */
    private static String category(String group) {
        return group.trim().toLowerCase(Locale.ROOT).replaceAll("[ +&]+", "_");
    }

    private static List<String> categories(JsonObject p) {
        List<String> list = new ArrayList<>();
        for (JsonElement e : p.getAsJsonArray("categories")) list.add(category(e.getAsString()));
        return list;
    }

    /** The podcast as the lists give it: without its episodes and the stand-in's own fields. */
    private static JsonObject summary(JsonObject p) {
        JsonObject o = p.deepCopy();
        o.remove("items");
        o.remove("is_approved");
        o.remove("contributor");
        return o;
    }

    /** A podcast held, or the one read from the RSS feed at link (kept, unlisted), or null. */
    private static JsonObject lookUp(Call c, String link) {
        JsonObject p = c.db.podcast(link);
        if (p != null || !link.matches("(?i)https?://.+")) return p;
        try {
            p = readRss(link);
        } catch (Exception e) {
            System.out.println("[easynews server] can't read the podcast feed " + link + ": " + e);
            return null;
        }
        p.addProperty("pod_id", "p" + c.db.newId().substring(0, 8));
        p.addProperty("create_date", c.db.now() / 1000);
        c.db.podcasts.add(p);
        return p;
    }

    private static JsonObject readRss(String link) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(link).openConnection();
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(8000);
        Document doc;
        try (InputStream in = conn.getInputStream()) {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        Element channel = (Element) doc.getElementsByTagName("channel").item(0);
        JsonObject p = new JsonObject();
        p.addProperty("link", link);
        p.addProperty("is_public", false);
        p.addProperty("is_approved", false);
        p.addProperty("title", text(channel, "title"));
        p.addProperty("description", text(channel, "description"));
        p.addProperty("language", text(channel, "language"));
        p.addProperty("author", text(channel, "itunes:author"));
        Element image = first(channel, "itunes:image");
        p.addProperty("image_url", image != null ? image.getAttribute("href") : text(first(channel, "image"), "url"));
        p.addProperty("favorites", 0);
        JsonArray categories = new JsonArray();
        NodeList cats = channel.getElementsByTagName("itunes:category");
        for (int i = 0; i < cats.getLength(); i++) categories.add(((Element) cats.item(i)).getAttribute("text"));
        p.add("categories", categories);
        JsonArray items = new JsonArray();
        NodeList list = channel.getElementsByTagName("item");
        for (int i = 0; i < list.getLength(); i++) {
            Element item = (Element) list.item(i);
            Element enclosure = first(item, "enclosure");
            JsonObject e = new JsonObject();
            e.addProperty("title", text(item, "title"));
            e.addProperty("published", text(item, "pubDate"));
            e.addProperty("url", enclosure == null ? "" : enclosure.getAttribute("url"));
            e.addProperty("type", enclosure == null ? "" : enclosure.getAttribute("type"));
            e.addProperty("length", enclosure == null ? "" : enclosure.getAttribute("length"));
            e.addProperty("duration", text(item, "itunes:duration"));
            items.add(e);
        }
        p.add("items", items);
        return p;
    }

    private static Element first(Element parent, String tag) {
        if (parent == null) return null;
        NodeList list = parent.getElementsByTagName(tag);
        return list.getLength() == 0 ? null : (Element) list.item(0);
    }

    private static String text(Element parent, String tag) {
        Element e = first(parent, tag);
        return e == null ? "" : e.getTextContent().trim();
    }
}
