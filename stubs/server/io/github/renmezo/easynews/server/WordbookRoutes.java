/*
 * The wordbook (util.words.WordBook): each signed-in user's saved words with a note, newest first,
 * paged from the last word a client holds (its timestamp and word_id). Adding a word the user
 * already has brings it to the top. Codes: 20001 added, 20002 updated, 20003 deleted; 40001 an
 * empty word, 40002 no such word.
 */
package io.github.renmezo.easynews.server;

import com.google.gson.JsonObject;

final class WordbookRoutes {
    private WordbookRoutes() {
    }

    static void add(Router r) {
        r.api("GET", "/wordbook", c -> {
            Store.User u = c.user();
            if (u == null) return;
            c.reply(Paging.page(Paging.after(u.words, "timestamp", "word_id",
                    c.longParam("timestamp", 0), c.param("word_id")), "words"));
        });
        r.api("POST", "/wordbook", c -> {
            Store.User u = c.user();
            if (u == null) return;
            String text = AccountRoutes.str(c.json(), "word").trim();
            if (text.isEmpty()) {
                c.error(40001);
                return;
            }
            JsonObject word = Store.find(u.words, "word", text);
            if (word == null) {
                word = new JsonObject();
                word.addProperty("word_id", c.db.newId());
                word.addProperty("word", text);
                word.addProperty("note", "");
                u.words.add(word);
            }
            word.addProperty("timestamp", c.db.now());
            c.ok(20001);
        });
        r.api("PUT", "/wordbook", c -> {
            Store.User u = c.user();
            if (u == null) return;
            JsonObject body = c.json();
            JsonObject word = Store.find(u.words, "word_id", AccountRoutes.str(body, "word_id"));
            String text = AccountRoutes.str(body, "word").trim();
            if (word == null) {
                c.error(40002);
            } else if (text.isEmpty()) {
                c.error(40001);
            } else {
                word.addProperty("word", text);
                word.addProperty("note", AccountRoutes.str(body, "note"));
                c.ok(20002);
            }
        });
        r.api("DELETE", "/wordbook", c -> {
            Store.User u = c.user();
            if (u == null) return;
            JsonObject word = Store.find(u.words, "word_id", c.param("word_id"));
            if (word == null) {
                c.error(40002);
            } else {
                u.words.remove(word);
                c.ok(20003);
            }
        });
    }
}
