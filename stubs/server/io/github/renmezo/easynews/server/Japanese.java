/*
 * The stand-in's Japanese analyser: Kuromoji (IPADIC) splits text into words with their readings,
 * base forms and parts of speech; ruby(...) gives each word written with kanji its reading as
 * <ruby>漢字<rt>かんじ</rt></ruby>, kana before and after the kanji left outside the ruby.
 */
package io.github.renmezo.easynews.server;

import com.atilika.kuromoji.ipadic.Token;
import com.atilika.kuromoji.ipadic.Tokenizer;

import java.util.List;

public final class Japanese {
    private static Tokenizer tokenizer;

    private Japanese() {
    }

    /** The words of the text (surface form, reading in katakana, base form, part of speech...). */
    public static synchronized List<Token> tokens(String text) {
        if (tokenizer == null) tokenizer = new Tokenizer();
        return tokenizer.tokenize(text);
    }

    /** The word's reading in hiragana, or "" when the dictionary has none. */
    public static String reading(Token token) {
        String r = token.getReading();
        return r == null || r.equals("*") ? "" : hiragana(r);
    }

    public static String hiragana(String katakana) {
        StringBuilder sb = new StringBuilder(katakana.length());
        for (char ch : katakana.toCharArray()) sb.append(ch >= 'ァ' && ch <= 'ヶ' ? (char) (ch - 0x60) : ch);
        return sb.toString();
    }

    static boolean isKanji(char ch) {
        return Character.UnicodeScript.of(ch) == Character.UnicodeScript.HAN;
    }

    /** The word with ruby over its kanji part, e.g. 食べる -> <ruby>食<rt>た</rt></ruby>べる. */
    public static String ruby(String surface, String reading) {
        if (reading.isEmpty() || surface.chars().noneMatch(ch -> isKanji((char) ch))) return surface;
        int s = surface.length(), r = reading.length(), p = 0;
        while (s > 0 && r > 0 && !isKanji(surface.charAt(s - 1))
                && hiragana(surface.substring(s - 1, s)).charAt(0) == reading.charAt(r - 1)) {
            s--;
            r--;
        }
        while (p < s && p < r && !isKanji(surface.charAt(p)) && hiragana(surface.substring(p, p + 1)).charAt(0) == reading.charAt(p)) {
            p++;
        }
        if (p >= s || p >= r) return surface;
        return surface.substring(0, p) + "<ruby>" + surface.substring(p, s) + "<rt>" + reading.substring(p, r) + "</rt></ruby>"
                + surface.substring(s);
    }

    /** Plain text with ruby over every word written with kanji. */
    public static String rubyText(String text) {
        StringBuilder sb = new StringBuilder();
        for (Token t : tokens(text)) sb.append(ruby(t.getSurface(), reading(t)));
        return sb.toString();
    }

    /** HTML with ruby over the words of its text; ruby it had already is replaced, its tags kept. */
    public static String rubyHtml(String html) {
        String bare = html.replaceAll("(?is)<rt>.*?</rt>|<rp>.*?</rp>|</?ruby>|</?rb>", "");
        StringBuilder sb = new StringBuilder();
        int pos = 0;
        java.util.regex.Matcher tag = java.util.regex.Pattern.compile("<[^>]*>").matcher(bare);
        while (tag.find()) {
            sb.append(rubyText(bare.substring(pos, tag.start()))).append(tag.group());
            pos = tag.end();
        }
        return sb.append(rubyText(bare.substring(pos))).toString();
    }
}
