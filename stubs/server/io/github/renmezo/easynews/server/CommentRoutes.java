/*
 * Comments and replies (utils/comments: CommentAPIUtils, ReplyUtils): a thread's comments (a lesson's:
 * the thread id is the lesson id), one comment, a new comment, a reply to a comment or to one of its
 * replies. Comments go out with their author (user_info: user_id, user_name, avatar_url under
 * userBaseUrl), their like count (the COMMENT votes of "<thread id>-<comment id>") and their replies
 * (each with the reply_to user the client named). Codes as ErrorMessages.commentMessage maps.
 */
package io.github.renmezo.easynews.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class CommentRoutes {
    private CommentRoutes() {
    }

    static void add(Router r) {
        r.api("GET", "/comments", c -> {
            if (!c.app()) return;
            JsonArray list = new JsonArray();
            for (JsonObject comment : c.db.comments) {
                if (comment.get("thread_id").getAsString().equals(c.param("thread_id"))) list.add(render(c.db, comment));
            }
            JsonObject o = new JsonObject();
            o.add("comments", list);
            c.reply(o);
        });
        r.api("GET", "/comment", c -> {
            if (!c.app()) return;
            JsonObject comment = find(c.db, c.param("thread_id"), c.param("comment_id"));
            if (comment == null) c.error(40004);
            else c.reply(render(c.db, comment));
        });
        r.api("POST", "/comment", c -> {
            Store.User u = c.user();
            if (u == null) return;
            JsonObject body = c.json();
            String thread = AccountRoutes.str(body, "thread_id");
            String content = AccountRoutes.str(body, "content");
            if (thread.isEmpty() || content.trim().isEmpty()) {
                c.error(40001);
                return;
            }
            JsonObject comment = new JsonObject();
            comment.addProperty("thread_id", thread);
            comment.addProperty("comment_id", c.db.newId());
            comment.addProperty("comment_type", AccountRoutes.str(body, "comment_type"));
            comment.addProperty("user_id", u.id);
            comment.addProperty("content", content);
            comment.addProperty("date", c.db.now() / 1000);
            comment.add("replies", new JsonArray());
            c.db.comments.add(comment);
            JsonObject lesson = Store.find(c.db.lessons, "id", thread);
            if (lesson != null && lesson.has("comment_count")) {
                lesson.addProperty("comment_count", lesson.get("comment_count").getAsInt() + 1);
            }
            c.ok(20001);
        });
        r.api("POST", "/comment/reply", c -> {
            Store.User u = c.user();
            if (u == null) return;
            JsonObject body = c.json();
            JsonObject comment = find(c.db, AccountRoutes.str(body, "thread_id"), AccountRoutes.str(body, "comment_id"));
            String content = AccountRoutes.str(body, "content");
            if (comment == null || content.trim().isEmpty()) {
                c.error(40005);
                return;
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("user_id", u.id);
            reply.addProperty("reply_to_user_id", AccountRoutes.str(body, "reply_to_user_id"));
            reply.addProperty("reply_to_user_name", AccountRoutes.str(body, "reply_to_user_name"));
            reply.addProperty("content", content);
            reply.addProperty("date", c.db.now() / 1000);
            comment.getAsJsonArray("replies").add(reply);
            c.ok(20002);
        });
    }

    private static JsonObject find(Store db, String thread, String id) {
        for (JsonObject comment : db.comments) {
            if (comment.get("thread_id").getAsString().equals(thread) && comment.get("comment_id").getAsString().equals(id)) {
                return comment;
            }
        }
        return null;
    }

    private static JsonObject render(Store db, JsonObject comment) {
        String dlikeId = comment.get("thread_id").getAsString() + "-" + comment.get("comment_id").getAsString();
        int likes = 0;
        for (JsonObject vote : db.likes.values()) {
            if (vote.get("dlike_type").getAsString().equals("COMMENT") && vote.get("dlike_id").getAsString().equals(dlikeId)
                    && vote.get("like").getAsBoolean()) likes++;
        }
        JsonObject o = new JsonObject();
        o.addProperty("thread_id", comment.get("thread_id").getAsString());
        o.addProperty("comment_id", comment.get("comment_id").getAsString());
        o.add("user_info", user(db, comment.get("user_id").getAsString(), null));
        o.addProperty("content", comment.get("content").getAsString());
        o.addProperty("date", comment.get("date").getAsLong());
        o.addProperty("likes", likes);
        JsonArray replies = new JsonArray();
        for (JsonElement e : comment.getAsJsonArray("replies")) {
            JsonObject reply = e.getAsJsonObject();
            JsonObject ro = new JsonObject();
            ro.addProperty("comment_id", comment.get("comment_id").getAsString());
            ro.add("user_info", user(db, reply.get("user_id").getAsString(), null));
            ro.add("reply_to", user(db, reply.get("reply_to_user_id").getAsString(), reply.get("reply_to_user_name").getAsString()));
            ro.addProperty("content", reply.get("content").getAsString());
            ro.addProperty("date", reply.get("date").getAsLong());
            replies.add(ro);
        }
        o.add("replies", replies);
        return o;
    }

    /** {user_id, user_name, avatar_url}; name null = the user's own name, else the name as given. */
    private static JsonObject user(Store db, String userId, String name) {
        Store.User u = db.users.get(userId);
        JsonObject o = new JsonObject();
        o.addProperty("user_id", userId);
        o.addProperty("user_name", name != null ? name : u == null ? "" : u.name);
        o.addProperty("avatar_url", u == null ? "" : u.id + "/avatar.png");
        return o;
    }
}
