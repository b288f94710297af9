/*
 * The app's own pages and reports: team and release-note info (info), the billing public key
 * (api.message.KeyLoader), the daily install and visit counters (analytics), feedback and
 * contributed side-menu images (contribution).
 */
package io.github.renmezo.easynews.server;

import com.google.gson.JsonObject;

import java.security.KeyPairGenerator;
import java.time.LocalDate;
import java.util.Base64;

final class InfoRoutes {
    /** a key whose private half was thrown away at once: no purchase can be verified with it */
    private static String billingKey;

    private InfoRoutes() {
    }

    static void add(Router r) {
        r.api("GET", "/info/team", c -> c.reply(c.db.team));
        r.api("GET", "/info/update", c -> c.reply(c.db.update));
        r.api("GET", "/s/glk", c -> {
            JsonObject o = new JsonObject();
            o.addProperty("key", billingKey());
            c.reply(o);
        });
        r.api("GET", "/analytics/daily/install", c -> count(c, "install"));
        r.api("GET", "/analytics/daily/visit", c -> count(c, "visit"));
        r.api("POST", "/feedback", c -> {
            Store.User u = c.user();
            if (u == null) return;
            if (c.param("feedback").trim().isEmpty()) {
                c.error(40001);
                return;
            }
            JsonObject f = new JsonObject();
            f.addProperty("user_id", u.id);
            f.addProperty("feedback", c.param("feedback"));
            f.addProperty("version", c.param("version"));
            f.addProperty("date", c.db.now() / 1000);
            c.db.feedback.add(f);
            c.ok(20001);
        });
        // ImageContributionFragment: no Authorization header, the contributor is named by user_id
        r.api("POST", "/navimg/beta", c -> {
            Call.Part img = c.part("img");
            Call.Part user = c.part("user_id");
            if (img == null || !Png.isImage(img.data) || user == null || !c.db.users.containsKey(user.text())) {
                c.error(40002);
            } else {
                c.db.contributedImages.add(img.data);
                c.ok(20001);
            }
        });
    }

    private static void count(Call c, String what) throws Exception {
        c.db.count(what + " " + LocalDate.now());
        c.ok(20000);
    }

    private static synchronized String billingKey() throws Exception {
        if (billingKey == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            billingKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
        }
        return billingKey;
    }
}
