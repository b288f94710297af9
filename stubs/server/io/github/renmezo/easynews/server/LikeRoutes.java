/*
 * Likes and dislikes of lessons and comments (likes.LikeApi): one vote per user and dlike_id,
 * changed by voting again, withdrawn by DELETE, listed by type and id prefix. A like of a comment
 * (liked_user_id) counts towards its author's reputation. Codes as ErrorMessages.likeMessage maps.
 */
package io.github.renmezo.easynews.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Votes live in db.likes keyed "userId dlikeId", so voting again replaces the old vote and its
 * reputation point (likes only) is withdrawn before the new one counts; GET filters by type and id
 * prefix and hides liked_user_id.
 */
final class LikeRoutes {
    private LikeRoutes() {
    }

    static void add(Router r) {
        r.api("POST", "/dlike", c -> {
            Store.User u = c.user();
            if (u == null) return;
            JsonObject body = c.json();
            String id = AccountRoutes.str(body, "dlike_id");
            if (id.isEmpty() || !body.has("like")) {
                c.error(4002);
                return;
            }
            JsonObject vote = new JsonObject();
            vote.addProperty("user_id", u.id);
            vote.addProperty("dlike_id", id);
            vote.addProperty("dlike_type", AccountRoutes.str(body, "dlike_type"));
            vote.addProperty("date", c.db.now() / 1000);
            vote.addProperty("like", body.get("like").getAsBoolean());
            vote.addProperty("liked_user_id", AccountRoutes.str(body, "liked_user_id"));
            reputation(c.db, c.db.likes.put(u.id + " " + id, vote), -1);
            reputation(c.db, vote, 1);
            c.ok(2001);
        });
        r.api("DELETE", "/dlike", c -> {
            Store.User u = c.user();
            if (u == null) return;
            JsonObject vote = c.db.likes.remove(u.id + " " + c.param("dlike_id"));
            if (vote == null) {
                c.error(4003);
            } else {
                reputation(c.db, vote, -1);
                c.ok(2002);
            }
        });
        r.api("GET", "/dlike", c -> {
            if (!c.app()) return;
            // a signed-in user gets only their own votes
            Store.User u = c.db.sessionUser(c.bearer());
            JsonArray votes = new JsonArray();
            for (JsonObject vote : c.db.likes.values()) {
                if (u != null && !vote.get("user_id").getAsString().equals(u.id)) continue;
                if (vote.get("dlike_type").getAsString().equals(c.param("dlike_type"))
                        && vote.get("dlike_id").getAsString().startsWith(c.param("begins_with"))) {
                    JsonObject o = vote.deepCopy();
                    o.remove("liked_user_id");
                    votes.add(o);
                }
            }
            c.reply(votes);
        });
    }

    private static void reputation(Store db, JsonObject vote, int sign) {
        if (vote == null || !vote.get("like").getAsBoolean()) return;
        Store.User liked = db.users.get(vote.get("liked_user_id").getAsString());
        if (liked != null) liked.reputation += sign;
    }
}
