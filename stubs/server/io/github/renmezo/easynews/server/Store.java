/*
 * The server stand-in's data, all in memory: the seed (seed.json beside this class: channels with
 * feeds and tags, podcasts with episodes and categories, lessons with their classes, notifications,
 * team and release-note info, users), and what the requests create: accounts, sessions, refresh
 * tokens, e-mailed codes, app tokens, likes, favourites, uploads, counters. Route classes call it
 * under the router's lock.
 */
package io.github.renmezo.easynews.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Store {
    public static final long SESSION_TTL = 3 * 60 * 60 * 1000L;
    public static final long CODE_TTL = 10 * 60 * 1000L;
    public static final long APP_TOKEN_TTL = 60 * 60 * 1000L;

    /** where the stand-in is reached, e.g. http://127.0.0.1:8080; "{base}" in the seed becomes it */
    public final String base;
    public final List<JsonObject> channels = new ArrayList<>();
    public final List<JsonObject> feeds = new ArrayList<>();
    public final List<JsonObject> podcasts = new ArrayList<>();
    public final List<JsonObject> lessons = new ArrayList<>();
    public final List<JsonObject> notifications = new ArrayList<>();
    /** the small seeded dictionary: {word, explanations: [{ja, zh, en, ja_examples, zh_examples, en_examples}]} */
    public final List<JsonObject> dictionary = new ArrayList<>();
    /** comments with their replies, by thread (a lesson id...); their likes are votes in likes */
    public final List<JsonObject> comments = new ArrayList<>();
    public final JsonObject team;
    public final JsonObject update;
    /** "MM-DD" -> lines of the almanac for that day of every year */
    public final JsonObject almanac;

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Session> sessions = new HashMap<>();
    public final Map<String, String> refreshTokens = new HashMap<>();
    public final Map<String, Code> codes = new HashMap<>();
    public final Map<String, Long> appTokens = new HashMap<>();
    /** Google ID token -> e-mail; empty: Google can't be asked here, so every token is unknown */
    public final Map<String, String> googleTokens = new HashMap<>();
    /** WeChat login codes a test has registered: code -> openid (WeChatRoutes) */
    public final Map<String, String> wechatCodes = new HashMap<>();
    /** likes by "<user id> <dlike id>" */
    public final Map<String, JsonObject> likes = new LinkedHashMap<>();
    public final List<JsonObject> feedback = new ArrayList<>();
    /** reported feeds: {feed_id, url, title, reason} */
    public final List<JsonObject> reports = new ArrayList<>();
    public final List<byte[]> contributedImages = new ArrayList<>();
    public final Map<String, Integer> counters = new HashMap<>();
    public volatile String lastCode = "";
    public volatile String lastCodeEmail = "";
    private long clockOffset;
    private final SecureRandom random = new SecureRandom();

    public static class User {
        public String id, email, name, signature = "", location = "";
        String salt, passwordHash;
        public int reputation, coins;
        public boolean removeAds;
        public byte[] avatar;
        public JsonArray subscriptions = new JsonArray();
        public final Set<String> podcasts = new LinkedHashSet<>();
        public final Set<String> lessons = new LinkedHashSet<>();
        public final Set<String> channels = new LinkedHashSet<>();
        /** the user's wordbook: {word_id, word, note, timestamp (ms)} */
        public final List<JsonObject> words = new ArrayList<>();
    }

    public static class Session {
        public final String userId, refreshToken;
        public final long expires;

        Session(String userId, String refreshToken, long expires) {
            this.userId = userId;
            this.refreshToken = refreshToken;
            this.expires = expires;
        }
    }

    /** A code mailed for sign-up ("signup") or password recovery ("recovery"), keyed by its rcode. */
    public static class Code {
        public final String email, code, purpose;
        public final long expires;
        public boolean verified;

        Code(String email, String code, String purpose, long expires) {
            this.email = email;
            this.code = code;
            this.purpose = purpose;
            this.expires = expires;
        }
    }

    Store(String base) throws IOException {
        this.base = base;
        JsonObject seed;
        try (InputStream in = Store.class.getResourceAsStream("seed.json")) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{base}", base);
            seed = JsonParser.parseString(text).getAsJsonObject();
        }
        addAll(channels, seed.getAsJsonArray("channels"));
        addAll(feeds, seed.getAsJsonArray("feeds"));
        addAll(podcasts, seed.getAsJsonArray("podcasts"));
        addAll(lessons, seed.getAsJsonArray("lessons"));
        addAll(notifications, seed.getAsJsonArray("notifications"));
        addAll(dictionary, seed.getAsJsonArray("dictionary"));
        addAll(comments, seed.getAsJsonArray("comments"));
        team = seed.getAsJsonObject("team");
        update = seed.getAsJsonObject("update");
        almanac = seed.getAsJsonObject("almanac");
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = newUser(o.get("email").getAsString(), o.get("user_name").getAsString(), o.get("passwd").getAsString());
            u.id = o.get("user_id").getAsString();
            u.signature = o.get("signature").getAsString();
            u.location = o.get("user_location").getAsString();
            u.reputation = o.get("reputation").getAsInt();
            u.coins = o.get("eler_coins").getAsInt();
            for (JsonElement p : o.getAsJsonArray("my_podcasts")) u.podcasts.add(p.getAsString());
            for (JsonElement p : o.getAsJsonArray("my_lessons")) u.lessons.add(p.getAsString());
            for (JsonElement p : o.getAsJsonArray("my_channels")) u.channels.add(p.getAsString());
            users.put(u.id, u);
        }
    }

    private static void addAll(List<JsonObject> list, JsonArray array) {
        for (JsonElement e : array) list.add(e.getAsJsonObject());
    }

    // ---- time: tests may move it on to see codes, sessions and tokens expire
    public long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    public void advanceClock(long ms) {
        clockOffset += ms;
    }

    public String newId() {
        byte[] b = new byte[18];
        random.nextBytes(b);
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    // ---- accounts
    public User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email.trim())) return u;
        }
        return null;
    }

    public User newUser(String email, String name, String password) {
        User u = new User();
        u.id = "u" + (1001 + users.size());
        u.email = email.trim();
        u.name = name;
        setPassword(u, password);
        return u;
    }

    public void setPassword(User u, String password) {
        u.salt = newId();
        u.passwordHash = hash(u.salt, password);
    }

    public boolean passwordMatches(User u, String password) {
        return u.passwordHash.equals(hash(u.salt, password));
    }

    private static String hash(String salt, String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
            return java.util.HexFormat.of().formatHex(d);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new session and refresh token for the user: {session_id, refresh_token}. */
    public JsonObject login(User u) {
        String session = newId();
        String refresh = newId();
        sessions.put(session, new Session(u.id, refresh, now() + SESSION_TTL));
        refreshTokens.put(refresh, u.id);
        JsonObject o = new JsonObject();
        o.addProperty("session_id", session);
        o.addProperty("refresh_token", refresh);
        return o;
    }

    /** Ends every session and refresh token of the user (after a password reset). */
    public void logoutEverywhere(User u) {
        sessions.values().removeIf(s -> s.userId.equals(u.id));
        refreshTokens.values().removeIf(id -> id.equals(u.id));
    }

    public User sessionUser(String sessionId) {
        Session s = sessions.get(sessionId);
        if (s == null) return null;
        if (s.expires < now()) {
            sessions.remove(sessionId);
            return null;
        }
        return users.get(s.userId);
    }

    /** Makes a code, "mails" it (prints it; tests read lastCode) and gives the rcode that names it. */
    public String mailCode(String email, String purpose) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        String rcode = newId();
        codes.put(rcode, new Code(email.trim(), code, purpose, now() + CODE_TTL));
        lastCode = code;
        lastCodeEmail = email.trim();
        System.out.println("[easynews server] mail to " + email.trim() + ": your code is " + code);
        return rcode;
    }

    /** The live code named by the rcode, or null when unknown or expired. */
    public Code code(String rcode) {
        Code c = codes.get(rcode);
        if (c != null && c.expires < now()) {
            codes.remove(rcode);
            return null;
        }
        return c;
    }

    // ---- the app's API token
    public JsonObject newAppToken() {
        String token = newId();
        long expires = now() + APP_TOKEN_TTL;
        appTokens.put(token, expires);
        JsonObject o = new JsonObject();
        o.addProperty("token", token);
        o.addProperty("expire_time", expires);
        return o;
    }

    public boolean validAppToken(String token) {
        Long expires = appTokens.get(token);
        return expires != null && expires >= now();
    }

    // ---- seed lookups
    public static JsonObject find(List<JsonObject> list, String key, String value) {
        for (JsonObject o : list) {
            if (o.has(key) && o.get(key).getAsString().equals(value)) return o;
        }
        return null;
    }

    /** A podcast by its link or its pod_id (the clients send either under "link"). */
    public JsonObject podcast(String linkOrId) {
        JsonObject p = find(podcasts, "link", linkOrId);
        return p != null ? p : find(podcasts, "pod_id", linkOrId);
    }

    public void count(String name) {
        counters.merge(name, 1, Integer::sum);
    }
}
