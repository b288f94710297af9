/*
 * What the app loads by address rather than through its API clients: the identicon, the almanac
 * (ApiConfig.koyomiUrl's path), and the storage hosts' files (side-menu image, team and user
 * avatars, lesson images, channel logos, media). Images are made, not stored (see Png); an avatar
 * a user uploaded is given back as it came.
 */
package io.github.renmezo.easynews.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

final class StorageRoutes {
    private StorageRoutes() {
    }

    static void add(Router r) {
        r.api("GET", "/identicon", c -> {
            int size = (int) Math.max(16, Math.min(512, c.longParam("size", 256)));
            c.bytes(200, "image/png", Png.identicon(c.param("code"), size));
        });
        // {"days":[{"date":"2025-01-01","info":["元日", "..."]}, ...]}: this year's and next year's
        // days that have almanac lines
        r.file("GET", "/news/json/koyomi.json", c -> {
            JsonArray days = new JsonArray();
            int year = LocalDate.now().getYear();
            for (int y = year; y <= year + 1; y++) {
                for (String monthDay : c.db.almanac.keySet()) {
                    JsonObject day = new JsonObject();
                    day.addProperty("date", y + "-" + monthDay);
                    day.add("info", c.db.almanac.get(monthDay));
                    days.add(day);
                }
            }
            JsonObject o = new JsonObject();
            o.add("days", days);
            c.reply(o);
        });
        r.file("GET", "/app-src/side_menu_img.jpg", c -> c.bytes(200, "image/png", Png.plain("side menu", 640, 320)));
        r.file("GET", "/app-src/*", c -> c.bytes(200, "image/png", Png.identicon(c.path, 128)));
        // userBaseUrl + "<user id>/avatar.png"
        r.file("GET", "/user/*", c -> avatar(c, c.path.split("/", 4)[2]));
        r.file("GET", "/lesson/*", c -> c.bytes(200, "image/png", Png.plain(name(c, "/lesson/"), 480, 270)));
        r.file("GET", "/media/*", c -> c.bytes(200, "audio/wav", Png.tone(c.path)));
        // channelBaseUrl + "/<channel id>/logo.png"
        r.file("GET", "/*", c -> {
            String[] parts = c.path.split("/");
            if (parts.length == 3 && parts[2].equals("logo.png") && Store.find(c.db.channels, "id", parts[1]) != null) {
                c.bytes(200, "image/png", Png.identicon(parts[1], 128));
            } else {
                c.notFound();
            }
        });
    }

    private static String name(Call c, String prefix) {
        return URLDecoder.decode(c.path.substring(prefix.length()), StandardCharsets.UTF_8);
    }

    /** The user's uploaded avatar, else an identicon of the user id. */
    static void avatar(Call c, String userId) throws Exception {
        Store.User u = c.db.users.get(userId);
        if (u == null) c.notFound();
        else if (u.avatar != null) c.bytes(200, "image/png", u.avatar);
        else c.bytes(200, "image/png", Png.identicon(u.id, 128));
    }
}
