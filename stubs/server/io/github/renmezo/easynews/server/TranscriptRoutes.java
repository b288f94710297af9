/*
 * Podcast captions (podcast.Transcription, POST /podcast/2text): a plain stand-in for the speech
 * recognition behind it, computed from its input. It recognises nothing: the episode named by
 * url/id (a held episode's address, or a downloaded copy of it, matched by its file name) "says"
 * its title, one segment per space-separated part, each word (Kuromoji token) lasting 1 s.
 * Codes as ErrorMessages.podcastToTextMessage maps (40002 failed; 39999 + info).
 */
package io.github.renmezo.easynews.server;

import com.atilika.kuromoji.ipadic.Token;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class TranscriptRoutes {
    private static final double WORD_SECONDS = 1.0;

    private TranscriptRoutes() {
    }

    static void add(Router r) {
        r.api("POST", "/podcast/2text", c -> {
            if (!c.app()) return;
            JsonObject body = c.json();
            if (!AccountRoutes.str(body, "language_code").startsWith("ja")) {
                c.error(39999, "Only Japanese speech can be transcribed");
                return;
            }
            String url = AccountRoutes.str(body, "url");
            if (url.isEmpty()) url = AccountRoutes.str(body, "id");
            JsonObject episode = episode(c.db, url);
            if (episode == null) {
                c.error(40002);
                return;
            }
            JsonArray results = new JsonArray();
            double time = 0;
            for (String part : episode.get("title").getAsString().trim().split("[\\s\u3000]+")) {
                JsonArray timestamps = new JsonArray();
                for (Token t : Japanese.tokens(part)) {
                    JsonObject w = new JsonObject();
                    w.addProperty("word", t.getSurface());
                    w.addProperty("start_time", time);
                    time = Math.round((time + WORD_SECONDS) * 10) / 10.0;
                    w.addProperty("end_time", time);
                    timestamps.add(w);
                }
                if (timestamps.size() == 0) continue;
                JsonObject result = new JsonObject();
                result.addProperty("transcript", part);
                result.add("timestamps", timestamps);
                results.add(result);
            }
            JsonObject o = new JsonObject();
            o.add("speech2text_results", results);
            c.reply(o);
        });
    }

    private static JsonObject episode(Store db, String url) {
        String name = url.substring(url.lastIndexOf('/') + 1);
        for (JsonObject p : db.podcasts) {
            for (JsonElement e : p.getAsJsonArray("items")) {
                String u = e.getAsJsonObject().get("url").getAsString();
                if (!u.isEmpty() && (u.equals(url) || u.endsWith("/" + name))) return e.getAsJsonObject();
            }
        }
        return null;
    }
}
