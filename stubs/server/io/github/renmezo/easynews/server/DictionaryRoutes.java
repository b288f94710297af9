/*
 * Dictionary and word analysis (dictionary.DictionaryService, dictionary.MecabService,
 * f.feed.SyntaxAnalyzer), real through the Kuromoji analyser:
 * - GET /dictionary?word=: the entries of the seeded dictionary (seed "dictionary") for the word or
 *   the base forms of its words, each headword with its reading from the analyser;
 * - POST /syntax/text {text} and POST /syntax/news {title, summary, content}: the text with each
 *   word (symbols aside) as a link https://meta.data/?<id> around the word with ruby over its kanji,
 *   and the analysis of each linked word by id (IPADIC fields, "*" when empty). /syntax/text keeps
 *   the app's newline sentinel "eler" as it came; /syntax/news keeps the HTML tags and entities.
 */
package io.github.renmezo.easynews.server;

import com.atilika.kuromoji.ipadic.Token;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DictionaryRoutes {
    private DictionaryRoutes() {
    }

    private static final Pattern MARKUP = Pattern.compile("<[^>]*>|&[#\\w]+;");

    static void add(Router r) {
        r.api("GET", "/dictionary", c -> {
            if (!c.app()) return;
            String word = c.param("word").trim();
            if (word.isEmpty()) {
                c.error(40001);
                return;
            }
            Set<String> keys = new LinkedHashSet<>();
            keys.add(word);
            for (Token t : Japanese.tokens(word)) {
                if (!t.getBaseForm().equals("*")) keys.add(t.getBaseForm());
            }
            JsonArray entries = new JsonArray();
            for (String key : keys) {
                JsonObject found = Store.find(c.db.dictionary, "word", key);
                if (found == null) continue;
                StringBuilder reading = new StringBuilder();
                for (Token t : Japanese.tokens(key)) reading.append(Japanese.reading(t));
                JsonObject entry = new JsonObject();
                entry.addProperty("dictionary", "EasyNews 辞書");
                entry.addProperty("word", reading.length() == 0 || reading.toString().equals(key) ? key
                        : key + "【" + reading + "】");
                entry.add("explanations", found.get("explanations"));
                entries.add(entry);
            }
            JsonObject o = new JsonObject();
            o.add("entries", entries);
            c.reply(o);
        });
        r.api("POST", "/syntax/text", c -> {
            if (!c.app()) return;
            String text = AccountRoutes.str(c.json(), "text");
            if (text.trim().isEmpty()) {
                c.error(40001);
                return;
            }
            JsonObject tokens = new JsonObject();
            StringBuilder html = new StringBuilder();
            String[] lines = text.split("eler", -1);
            for (int i = 0; i < lines.length; i++) {
                if (i > 0) html.append("eler");
                html.append(analyse(escape(lines[i]), tokens));
            }
            c.reply(result(html.toString(), tokens));
        });
        r.api("POST", "/syntax/news", c -> {
            if (!c.app()) return;
            JsonObject body = c.json();
            JsonObject o = new JsonObject();
            for (String key : new String[]{"title", "summary", "content"}) {
                JsonObject tokens = new JsonObject();
                o.add(key, result(analyse(AccountRoutes.str(body, key), tokens), tokens));
            }
            c.reply(o);
        });
    }

    private static JsonObject result(String html, JsonObject tokens) {
        JsonObject o = new JsonObject();
        o.addProperty("html", html);
        o.add("tokens", tokens);
        return o;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** HTML with its words linked and analysed into tokens; tags, entities and old ruby readings kept out. */
    static String analyse(String html, JsonObject tokens) {
        String bare = html.replaceAll("(?is)<rt>.*?</rt>|<rp>.*?</rp>|</?ruby>|</?rb>", "");
        StringBuilder sb = new StringBuilder();
        int pos = 0;
        Matcher m = MARKUP.matcher(bare);
        while (m.find()) {
            sb.append(words(bare.substring(pos, m.start()), tokens)).append(m.group());
            pos = m.end();
        }
        return sb.append(words(bare.substring(pos), tokens)).toString();
    }

    private static String words(String text, JsonObject tokens) {
        StringBuilder sb = new StringBuilder();
        for (Token t : Japanese.tokens(text)) {
            String surface = t.getSurface();
            if (surface.trim().isEmpty() || t.getPartOfSpeechLevel1().equals("記号")) {
                sb.append(surface);
                continue;
            }
            String id = String.valueOf(tokens.size() + 1);
            tokens.add(id, token(t));
            sb.append("<a href=\"https://meta.data/?").append(id).append("\">")
                    .append(Japanese.ruby(surface, Japanese.reading(t))).append("</a>");
        }
        return sb.toString();
    }

    private static JsonElement token(Token t) {
        JsonObject o = new JsonObject();
        o.addProperty("surface", t.getSurface());
        o.addProperty("pos", t.getPartOfSpeechLevel1());
        o.addProperty("pos1", t.getPartOfSpeechLevel2());
        o.addProperty("pos2", t.getPartOfSpeechLevel3());
        o.addProperty("pos3", t.getPartOfSpeechLevel4());
        o.addProperty("conjugation_type", t.getConjugationType());
        o.addProperty("conjugation_form", t.getConjugationForm());
        o.addProperty("base_form", t.getBaseForm());
        o.addProperty("reading", t.getReading() == null ? "*" : t.getReading());
        o.addProperty("pronunciation", t.getPronunciation() == null ? "*" : t.getPronunciation());
        return o;
    }
}
