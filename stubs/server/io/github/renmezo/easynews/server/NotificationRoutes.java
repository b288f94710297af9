/*
 * Notifications (utils.notification.NotificationAPIUtils): the current list, newest first, and how
 * many are newer than a date (the app's last seen one, in seconds; -1 when it has seen none).
 * Codes are those ErrorMessages.notificationMessage maps (40003 list, 40004 count).
 */
package io.github.renmezo.easynews.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class NotificationRoutes {
    private NotificationRoutes() {
    }

    static void add(Router r) {
        r.api("GET", "/notifications", c -> {
            List<JsonObject> list = new ArrayList<>(c.db.notifications);
            list.sort(Comparator.comparingLong((JsonObject n) -> n.get("date").getAsLong()).reversed());
            JsonArray array = new JsonArray();
            list.forEach(array::add);
            JsonObject o = new JsonObject();
            o.add("notifications", array);
            c.reply(o);
        });
        r.api("GET", "/notifications/count", c -> {
            long after = c.longParam("after", Long.MIN_VALUE);
            if (after == Long.MIN_VALUE) {
                c.error(40004);
                return;
            }
            JsonObject o = new JsonObject();
            o.addProperty("count", c.db.notifications.stream().filter(n -> n.get("date").getAsLong() > after).count());
            c.reply(o);
        });
    }
}
