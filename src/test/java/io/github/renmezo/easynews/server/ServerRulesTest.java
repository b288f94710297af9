/*
 * Tests the rules of EasyNewsServer over plain HTTP with the JDK client, with no app code in
 * between. One server runs for the whole class. An app token fetched from /token at start
 * authorizes the public routes, while user routes take a session or code token as the bearer.
 * Replies are JSON objects whose numeric "code" field gives the outcome, so most assertions
 * compare codes. Accounts, sessions and the clock persist across the tests of this class.
 */
package io.github.renmezo.easynews.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

/** The rules the server stand-in's replies rest on, over HTTP. */
public class ServerRulesTest {
    private static EasyNewsServer server;
    private static String appToken;

    @BeforeClass
    public static void start() throws Exception {
        server = EasyNewsServer.startLocal();
        // The token request passes an empty bearer, so it goes out with no Authorization header.
        appToken = call("GET", "/token", "", null).get("token").getAsString();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    private static JsonObject call(String method, String path, String bearer, String json) throws Exception {
        return send(method, path, bearer, json).getAsJsonObject();
    }

    /**
     * An empty bearer sends no Authorization header, and a null json sends no body. The reply body
     * is always parsed as JSON, so a non-JSON reply throws.
     */
    private static JsonElement send(String method, String path, String bearer, String json) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(server.apiUrl() + path))
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        if (!bearer.isEmpty()) b.header("Authorization", "Bearer " + bearer);
        String body = HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString()).body();
        return JsonParser.parseString(body);
    }

    private static int code(JsonObject reply) {
        return reply.get("code").getAsInt();
    }

    /**
     * Asks for an email code and returns the reply's session_id, which the code routes then expect
     * as the bearer.
     */
    private static String rcode(String path, String email) throws Exception {
        return call("POST", path, "", "{\"email\":\"" + email + "\"}").get("session_id").getAsString();
    }

    @Test
    public void signUpCodeMustMatchIsUsedOnceAndExpires() throws Exception {
        String signup = "{\"email\":\"mio@example.com\",\"name\":\"Mio\",\"passwd\":\"pw\"}";
        String rcode = rcode("/user/emailvcode", "mio@example.com");
        // Signup before verification and a wrong code are both refused with 40002.
        assertEquals(40002, code(call("POST", "/user/signup", rcode, signup)));
        assertEquals(40002, code(call("POST", "/user/verifycode", rcode, "{\"verification_code\":\"x\"}")));
        assertEquals("ok", call("POST", "/user/verifycode", rcode, "{\"verification_code\":\"" + server.lastCode() + "\"}").get("type").getAsString());
        // Once the right code is verified, signup returns a refresh token; a second signup with
        // the same rcode is refused, so the code serves only once.
        assertTrue(call("POST", "/user/signup", rcode, signup).has("refresh_token"));
        assertEquals(40002, code(call("POST", "/user/signup", rcode, signup)));
        // The same address in another letter case counts as already taken (40006).
        assertEquals(40006, code(call("POST", "/user/emailvcode", "", "{\"email\":\"MIO@example.com\"}")));

        String late = rcode("/user/emailvcode", "sora@example.com");
        // Moving the store clock one second past CODE_TTL makes even the correct code fail.
        server.db.advanceClock(Store.CODE_TTL + 1000);
        assertEquals(40002, code(call("POST", "/user/verifycode", late, "{\"verification_code\":\"" + server.lastCode() + "\"}")));
    }

    @Test
    public void loginRefusesWrongPasswordAndRefreshTokensServeOnce() throws Exception {
        // A wrong password gives 40004, and an unknown email gives 40003.
        assertEquals(40004, code(call("POST", "/user/login/mobile", "", "{\"email\":\"ken@example.com\",\"passwd\":\"fuji\"}")));
        assertEquals(40003, code(call("POST", "/user/login/mobile", "", "{\"email\":\"nobody@example.com\",\"passwd\":\"x\"}")));
        String refresh = call("POST", "/user/login/mobile", "", "{\"email\":\"ken@example.com\",\"passwd\":\"fuji2024\"}").get("refresh_token").getAsString();
        String body = "{\"refresh_token\":\"" + refresh + "\"}";
        assertTrue(call("POST", "/user/login/token", "", body).has("session_id"));
        // The refresh token opens one session; reusing it gives 40009.
        assertEquals(40009, code(call("POST", "/user/login/token", "", body)));
    }

    @Test
    public void passwordResetEndsSessionsAndTheNewPasswordWorks() throws Exception {
        String login = "{\"email\":\"hana@example.com\",\"passwd\":\"sakura123\"}";
        String session = call("POST", "/user/login/mobile", "", login).get("session_id").getAsString();
        String rcode = rcode("/user/emailrcode", "hana@example.com");
        // Changing the password before the reset code is verified gives 40007; after verification
        // it succeeds with 20006.
        assertEquals(40007, code(call("PUT", "/user/passwd", rcode, "{\"passwd\":\"new\"}")));
        call("POST", "/user/verifycode", rcode, "{\"verification_code\":\"" + server.lastCode() + "\"}");
        assertEquals(20006, code(call("PUT", "/user/passwd", rcode, "{\"passwd\":\"new\"}")));
        // The reset ends the earlier session (40000) and the old password stops working (40004).
        assertEquals(40000, code(call("GET", "/user/account", session, null)));
        assertEquals(40004, code(call("POST", "/user/login/mobile", "", login)));
        assertTrue(call("POST", "/user/login/mobile", "", "{\"email\":\"hana@example.com\",\"passwd\":\"new\"}").has("session_id"));
    }

    @Test
    public void coinsNeverGoNegativeAndFavouritesCountOnce() throws Exception {
        String session = call("POST", "/user/login/mobile", "", "{\"email\":\"ken@example.com\",\"passwd\":\"fuji2024\"}").get("session_id").getAsString();
        // The account holds 30 coins, so -31 is refused with 40012, and -30 leaves exactly 30 - 30
        // = 0.
        assertEquals(40012, code(call("PUT", "/user/coin", session, "{\"add\":-31}")));
        assertEquals(20012, code(call("PUT", "/user/coin", session, "{\"add\":-30}")));
        assertEquals(0, call("GET", "/user/account", session, null).get("eler_coins").getAsInt());

        // A first favourite gives 20003, and a repeat gives 40012 with the count staying at 9.
        // Disfavouring works once (20004) and then gives 40013.
        assertEquals(20003, code(call("PUT", "/podcast/favorite", session, "{\"link\":\"p04\"}")));
        assertEquals(40012, code(call("PUT", "/podcast/favorite", session, "{\"link\":\"p04\"}")));
        assertEquals(9, call("GET", "/podcast?link=p04", session, null).get("favorites").getAsInt());
        assertEquals(20004, code(call("PUT", "/podcast/disfavor", session, "{\"link\":\"p04\"}")));
        assertEquals(40013, code(call("PUT", "/podcast/disfavor", session, "{\"link\":\"p04\"}")));
    }

    @Test
    public void pagesFollowTheCursorWithoutGapsOrRepeats() throws Exception {
        // Without the app token, the channel list is refused.
        assertEquals(40000, code(call("GET", "/channels?sort_key=followers&public=true", "", null)));
        List<String> seen = new ArrayList<>();
        String cursor = "";
        boolean more = true;
        // Keyset paging: each next request carries the last channel's id and follower count, so
        // the server resumes after that exact item.
        while (more) {
            JsonObject page = call("GET", "/channels?sort_key=followers&public=true" + cursor, appToken, null);
            JsonObject last = null;
            for (JsonElement e : page.getAsJsonArray("channels")) {
                last = e.getAsJsonObject();
                seen.add(last.get("id").getAsString());
            }
            more = page.get("has_next").getAsBoolean();
            cursor = "&channel_id=" + last.get("id").getAsString() + "&followers=" + last.get("followers").getAsInt();
        }
        // most followed first, equal counts by id; ch07 is not public
        assertEquals(List.of("ch05", "ch01", "ch02", "ch03", "ch04", "ch06"), seen);
        // With size=1 and from=0, the reply's "from" is 1, the offset of the next page, and
        // has_next shows there are further hits for the encoded search text.
        JsonObject hits = call("GET", "/channels/search?platform=google-play&text=" + "%E6%97%A5%E6%9C%AC" + "&size=1&from=0", appToken, null);
        assertEquals(1, hits.get("from").getAsInt());
        assertTrue(hits.get("has_next").getAsBoolean());
    }

    @Test
    public void furiganaGivesReadingsOverKanjiOnly() throws Exception {
        // The HTML input comes back escaped, with ruby readings added over kanji only; the kana
        // stay bare.
        String text = call("POST", "/furigana/text", appToken, "{\"text\":\"<p>雪を食べる</p>\"}").get("text").getAsString();
        assertEquals("&lt;p&gt;&lt;ruby&gt;雪&lt;rt&gt;ゆき&lt;/rt&gt;&lt;/ruby&gt;を&lt;ruby&gt;食&lt;rt&gt;た&lt;/rt&gt;&lt;/ruby&gt;べる&lt;/p&gt;", text);
        // Calls Japanese.rubyText directly: text with no kanji gets no ruby at all.
        assertFalse(Japanese.rubyText("ひらがなだけ").contains("<ruby>"));
    }
}
