/*
 * Furigana (furigana2.FuriganaRequester): readings from the Kuromoji analyser as ruby HTML, sent
 * escaped the way the app's FeedHelper.unescapeHtml undoes (&lt; &gt; &#34;).
 */
package io.github.renmezo.easynews.server;

import com.google.gson.JsonObject;

/**
 * Two app-only POST routes return Kuromoji ruby HTML with <, > and quotes escaped; blank
 * /furigana/text answers 40001.
 */
final class FuriganaRoutes {
    private FuriganaRoutes() {
    }

    static void add(Router r) {
        r.api("POST", "/furigana/text", c -> {
            if (!c.app()) return;
            String text = AccountRoutes.str(c.json(), "text");
            if (text.trim().isEmpty()) {
                c.error(40001);
                return;
            }
            JsonObject o = new JsonObject();
            o.addProperty("text", escaped(Japanese.rubyHtml(text)));
            c.reply(o);
        });
        r.api("POST", "/furigana/news", c -> {
            if (!c.app()) return;
            JsonObject body = c.json();
            JsonObject o = new JsonObject();
            for (String key : new String[]{"title", "summary", "content"}) {
                o.addProperty(key, escaped(Japanese.rubyHtml(AccountRoutes.str(body, key))));
            }
            c.reply(o);
        });
    }

    static String escaped(String html) {
        return html.replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&#34;");
    }
}
