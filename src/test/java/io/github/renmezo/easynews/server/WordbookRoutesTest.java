/*
 * Checks the wordbook routes of EasyNewsServer over HTTP. Each account sees only its own words,
 * adding a word again moves it instead of duplicating it, and blank words are refused. Sessions
 * are taken straight from the server's store, not through the login route, and every call sends
 * one as the bearer.
 */
package io.github.renmezo.easynews.server;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/** The wordbook's rules over HTTP: one list per account, a word once, never an empty word. */
public class WordbookRoutesTest {
    private static EasyNewsServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = EasyNewsServer.startLocal();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /**
     * Always sends the Authorization header with the given session, and parses the reply as a JSON
     * object.
     */
    private static JsonObject call(String method, String path, String session, String json) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(server.apiUrl() + path))
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
                .header("Authorization", "Bearer " + session).build();
        return JsonParser.parseString(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body())
                .getAsJsonObject();
    }

    /**
     * db.login issues a session for the stored user without any password check.
     */
    private static String session(String email) {
        return server.db.login(server.db.userByEmail(email)).get("session_id").getAsString();
    }

    /**
     * An empty word_id with timestamp 0 asks for the list from its start; the words are joined in
     * reply order by spaces, giving "" when there are none.
     */
    private static String words(String session) throws Exception {
        StringBuilder list = new StringBuilder();
        call("GET", "/wordbook?word_id=&timestamp=0", session, null).getAsJsonArray("words")
                .forEach(w -> list.append(w.getAsJsonObject().get("word").getAsString()).append(' '));
        return list.toString().trim();
    }

    @Test
    public void eachAccountKeepsItsWordsOnceAndNoneEmpty() throws Exception {
        String hana = session("hana@example.com");
        String ken = session("ken@example.com");
        call("POST", "/wordbook", hana, "{\"word\":\"山\"}");
        // Advancing the clock between adds gives each add a distinct time, so the order is
        // unambiguous.
        server.db.advanceClock(1000);
        call("POST", "/wordbook", hana, "{\"word\":\"川\"}");
        server.db.advanceClock(1000);
        // adding a word again brings it to the top instead of holding it twice
        call("POST", "/wordbook", hana, "{\"word\":\"山\"}");
        // The newest entry comes first: re-added 山 is on top, then 川, and ken sees nothing.
        assertEquals("山 川", words(hana));
        assertEquals("", words(ken));

        // A word made only of spaces is refused with 40001.
        assertEquals(40001, call("POST", "/wordbook", hana, "{\"word\":\"  \"}").get("code").getAsInt());
        String id = call("GET", "/wordbook?word_id=&timestamp=0", hana, null).getAsJsonArray("words")
                .get(0).getAsJsonObject().get("word_id").getAsString();
        // Editing an existing word to empty is refused with the same code.
        assertEquals(40001, call("PUT", "/wordbook", hana, "{\"word_id\":\"" + id + "\",\"word\":\"\",\"note\":\"x\"}")
                .get("code").getAsInt());
        // Another account cannot delete this word (40002), and hana's list is unchanged.
        assertEquals(40002, call("DELETE", "/wordbook?word_id=" + id, ken, null).get("code").getAsInt());
        assertEquals("山 川", words(hana));
    }
}
