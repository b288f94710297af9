/*
 * Language services (utils.google_language, speech.SpeechToText). The app's server passes these to
 * Google's translation, speech and voice services; here they are PLAIN STAND-INS computed from
 * their input, not real translation or recognition:
 * - translation languages, speech-to-text languages and voices: a small fixed list (names in
 *   English, or in Japanese for target=ja);
 * - detect: the language of the text's script (kana: ja, hangul: ko, other Han: zh-CN, Latin: en);
 * - translate: the text itself, tagged with the language pair ("[ja→en] ..."), unchanged when the
 *   two languages are the same;
 * - text to speech: a real, short WAV (a soft tone per character, higher for female voices) that
 *   carries the text in its INFO comment;
 * - speech to text: the text of such a WAV when it gets one back, otherwise a sentence telling how
 *   much audio came in.
 * Errors answer the ErrorMessages.languageMessage codes (40001 detect, 40002 languages, 40003
 * voices, 40004 text to speech, 40005 translate, 40006 speech-to-text languages).
 */
package io.github.renmezo.easynews.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

final class LanguageRoutes {
    private LanguageRoutes() {
    }

    /** translation code, speech code, English name, Japanese name */
    static final String[][] LANGUAGES = {
            {"en", "en-US", "English", "英語"},
            {"ja", "ja-JP", "Japanese", "日本語"},
            {"zh-CN", "cmn-CN", "Chinese (Simplified)", "中国語（簡体）"},
            {"zh-TW", "cmn-TW", "Chinese (Traditional)", "中国語（繁体）"},
            {"ko", "ko-KR", "Korean", "韓国語"},
            {"fr", "fr-FR", "French", "フランス語"},
            {"de", "de-DE", "German", "ドイツ語"},
            {"es", "es-ES", "Spanish", "スペイン語"},
    };
    /** voice suffix, type, gender */
    private static final String[][] VOICES = {
            {"Wavenet-A", "Wavenet", "FEMALE"},
            {"Wavenet-B", "Wavenet", "MALE"},
            {"Standard-A", "Standard", "FEMALE"},
            {"Standard-C", "Standard", "MALE"},
    };

    static void add(Router r) {
        r.api("GET", "/language/translate/languages", c -> {
            if (!c.app()) return;
            boolean ja = c.param("target").startsWith("ja");
            JsonArray list = new JsonArray();
            for (String[] l : LANGUAGES) list.add(language(l[0], ja ? l[3] : l[2]));
            JsonObject o = new JsonObject();
            o.add("languages", list);
            o.addProperty("detect_language", ja ? "言語を検出" : "Detect language");
            c.reply(o);
        });
        r.api("GET", "/language/speech2text/languages", c -> {
            if (!c.app()) return;
            boolean ja = c.param("target").startsWith("ja");
            JsonArray list = new JsonArray();
            for (String[] l : LANGUAGES) list.add(language(l[1], ja ? l[3] : l[2]));
            JsonObject o = new JsonObject();
            o.add("languages", list);
            c.reply(o);
        });
        r.api("GET", "/language/tts/voices", c -> {
            if (!c.app()) return;
            boolean ja = c.param("target").startsWith("ja");
            JsonArray list = new JsonArray();
            for (String[] l : LANGUAGES) {
                for (String[] v : VOICES) {
                    JsonObject o = new JsonObject();
                    o.addProperty("name", l[1] + "-" + v[0]);
                    o.addProperty("language_code", l[1]);
                    o.addProperty("language", l[0]);
                    o.addProperty("language_name", ja ? l[3] : l[2]);
                    o.addProperty("type", v[1]);
                    o.addProperty("gender", v[2]);
                    o.addProperty("display_name", v[0].substring(v[0].length() - 1));
                    list.add(o);
                }
            }
            JsonObject o = new JsonObject();
            o.add("voices", list);
            c.reply(o);
        });
        r.api("POST", "/language/detect", c -> {
            if (!c.app()) return;
            String code = detect(AccountRoutes.str(c.json(), "text"));
            if (code == null) {
                c.error(40001);
                return;
            }
            JsonObject o = new JsonObject();
            o.addProperty("language_code", code);
            o.addProperty("language_name", name(code));
            c.reply(o);
        });
        r.api("POST", "/language/translate", c -> {
            if (!c.app()) return;
            JsonObject body = c.json();
            String text = AccountRoutes.str(body, "text");
            String source = AccountRoutes.str(body, "source");
            String target = AccountRoutes.str(body, "target");
            if (source.isEmpty()) source = detect(text);
            if (text.trim().isEmpty() || source == null || name(target) == null) {
                c.error(40005);
                return;
            }
            JsonObject o = new JsonObject();
            String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
            o.addProperty("text", source.equals(target) ? escaped : "[" + source + "→" + target + "] " + escaped);
            c.reply(o);
        });
        r.api("POST", "/language/tts", c -> {
            if (!c.app()) return;
            JsonObject body = c.json();
            String text = AccountRoutes.str(body, "text");
            String[] voice = voice(AccountRoutes.str(body, "voice"), AccountRoutes.str(body, "language_code"));
            if (text.trim().isEmpty() || voice == null) {
                c.error(40004);
                return;
            }
            JsonObject o = new JsonObject();
            o.addProperty("audio_content", Base64.getEncoder().encodeToString(speech(text, voice[1].equals("FEMALE"))));
            c.reply(o);
        });
        r.api("POST", "/speech2text", c -> {
            if (!c.app()) return;
            Call.Part file = c.part("file");
            if (file == null || file.data.length == 0) {
                c.error(39999, "no audio");
                return;
            }
            String heard = spokenText(file.data);
            if (heard == null) {
                heard = c.param("language_code").startsWith("ja")
                        ? "音声を " + file.data.length + " バイト受け取りました。"
                        : "Received " + file.data.length + " bytes of speech.";
            }
            JsonObject o = new JsonObject();
            o.addProperty("text", heard);
            c.reply(o);
        });
    }

    private static JsonObject language(String code, String name) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("name", name);
        return o;
    }

    /** The English name of a translation code, or null when it is not in the list. */
    static String name(String code) {
        for (String[] l : LANGUAGES) if (l[0].equals(code)) return l[2];
        return null;
    }

    /** The language of the text by its script, or null when it has no letters. */
    static String detect(String text) {
        int kana = 0, hangul = 0, han = 0, latin = 0;
        for (int i = 0; i < text.length(); i++) {
            Character.UnicodeScript s = Character.UnicodeScript.of(text.charAt(i));
            if (s == Character.UnicodeScript.HIRAGANA || s == Character.UnicodeScript.KATAKANA) kana++;
            else if (s == Character.UnicodeScript.HANGUL) hangul++;
            else if (s == Character.UnicodeScript.HAN) han++;
            else if (s == Character.UnicodeScript.LATIN) latin++;
        }
        if (kana > 0) return "ja";
        if (hangul > 0) return "ko";
        if (han > 0) return "zh-CN";
        if (latin > 0) return "en";
        return null;
    }

    /** {name, gender} of the voice named, or of the first voice of a language code; null if none. */
    private static String[] voice(String voice, String languageCode) {
        for (String[] l : LANGUAGES) {
            for (String[] v : VOICES) {
                String name = l[1] + "-" + v[0];
                if (name.equals(voice)) return new String[]{name, v[2]};
            }
        }
        for (String code : new String[]{voice, languageCode}) {
            for (String[] l : LANGUAGES) {
                if (l[0].equals(code) || l[1].equals(code) || code.startsWith(l[0] + "-")) {
                    return new String[]{l[1] + "-" + VOICES[0][0], VOICES[0][2]};
                }
            }
        }
        return null;
    }

    /** 8 kHz mono WAV: 0.12 s of tone per character (at most 60), the text in a LIST/INFO comment. */
    static byte[] speech(String text, boolean female) {
        int rate = 8000, step = rate * 12 / 100;
        int chars = Math.min(text.codePointCount(0, text.length()), 60);
        byte[] comment = (text + "\0").getBytes(StandardCharsets.UTF_8);
        int commentSize = comment.length + (comment.length & 1);
        int listSize = 4 + 8 + commentSize;
        int n = chars * step;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            DataOutputStream d = new DataOutputStream(out);
            d.writeBytes("RIFF");
            d.writeInt(Integer.reverseBytes(4 + 24 + 8 + listSize + 8 + n * 2));
            d.writeBytes("WAVEfmt ");
            d.writeInt(Integer.reverseBytes(16));
            d.writeShort(Short.reverseBytes((short) 1));
            d.writeShort(Short.reverseBytes((short) 1));
            d.writeInt(Integer.reverseBytes(rate));
            d.writeInt(Integer.reverseBytes(rate * 2));
            d.writeShort(Short.reverseBytes((short) 2));
            d.writeShort(Short.reverseBytes((short) 16));
            d.writeBytes("LIST");
            d.writeInt(Integer.reverseBytes(listSize));
            d.writeBytes("INFOICMT");
            d.writeInt(Integer.reverseBytes(comment.length));
            d.write(comment);
            if ((comment.length & 1) == 1) d.write(0);
            d.writeBytes("data");
            d.writeInt(Integer.reverseBytes(n * 2));
            int[] points = text.codePoints().limit(chars).toArray();
            for (int i = 0; i < n; i++) {
                double hz = (female ? 260 : 140) + points[i / step] % 120;
                double fade = Math.sin(Math.PI * (i % step) / step);
                d.writeShort(Short.reverseBytes((short) (3000 * fade * Math.sin(2 * Math.PI * hz * i / rate))));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** The INFO comment of a WAV made by speech(...), or null for any other audio. */
    static String spokenText(byte[] audio) {
        if (audio.length < 12 || !new String(audio, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")) return null;
        ByteBuffer b = ByteBuffer.wrap(audio).order(ByteOrder.LITTLE_ENDIAN);
        int pos = 12;
        while (pos + 8 <= audio.length) {
            String id = new String(audio, pos, 4, StandardCharsets.US_ASCII);
            int size = b.getInt(pos + 4);
            if (id.equals("LIST") && pos + 20 <= audio.length
                    && new String(audio, pos + 8, 8, StandardCharsets.US_ASCII).equals("INFOICMT")) {
                int length = Math.min(b.getInt(pos + 16), audio.length - pos - 20);
                return new String(audio, pos + 20, length, StandardCharsets.UTF_8).replace("\0", "");
            }
            if (size < 0) return null;
            pos += 8 + size + (size & 1);
        }
        return null;
    }
}
