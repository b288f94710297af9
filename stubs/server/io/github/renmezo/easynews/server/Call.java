/*
 * One request to the server stand-in and its reply: the query, the JSON or multipart body, the
 * Bearer value, and the ways to answer (JSON, the {type, code[, info]} envelope, bytes).
 */
package io.github.renmezo.easynews.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Every answer goes through bytes, which sends only the first one; any later reply, error or
 * notFound on the same Call is dropped.
 */
public class Call {
    public final String method;
    /** the path below the API prefix for API routes, the whole path for storage routes */
    public final String path;
    public final Store db;
    private final HttpExchange exchange;
    private final Map<String, String> query = new HashMap<>();
    /**
     * Filled by the first body() call, because the request stream can be read only once; json()
     * and the multipart parser both read this copy.
     */
    private byte[] body;
    /**
     * Parsed on the first part() call and kept; it maps each form field name to its part.
     */
    private Map<String, Part> parts;
    private boolean answered;

    /** One part of a multipart/form-data body. */
    public static class Part {
        public String fileName;
        public String contentType;
        public byte[] data;

        public String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    Call(HttpExchange exchange, String path, Store db) {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod();
        this.path = path;
        this.db = db;
        // The raw query is split on & and = before decoding, so an encoded %26 or %3D stays inside
        // its value: "a=1&b&c=x%26y" gives a="1", b="" and c="x&y". An empty pair from "&&" is
        // skipped, and a repeated key keeps its last value.
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (pair.isEmpty()) continue;
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                query.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
    }

    /**
     * URLDecoder also turns + into a space, so "society+culture" arrives as "society culture"; a
     * malformed % escape throws IllegalArgumentException out of the constructor.
     */
    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** A query parameter, or "" when it is absent. */
    public String param(String name) {
        return query.getOrDefault(name, "");
    }

    public boolean has(String name) {
        return query.containsKey(name);
    }

    /**
     * An absent parameter is "", which fails to parse and gives fallback, as does "4.2"; " 42 "
     * gives 42 because of the trim.
     */
    public long longParam(String name, long fallback) {
        try {
            return Long.parseLong(param(name).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public byte[] body() throws IOException {
        if (body == null) body = exchange.getRequestBody().readAllBytes();
        return body;
    }

    /** The JSON object body; an empty object when the body is empty or not an object. */
    public JsonObject json() throws IOException {
        // An empty body parses as "{}"; a JSON array or a primitive gives an empty object, and a
        // parse failure is caught as a RuntimeException, giving the same.
        String text = new String(body(), StandardCharsets.UTF_8).trim();
        try {
            JsonElement e = JsonParser.parseString(text.isEmpty() ? "{}" : text);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    /** A part of a multipart/form-data body, or null. */
    public Part part(String name) throws IOException {
        if (parts == null) parts = parseMultipart();
        return parts.get(name);
    }

    private Map<String, Part> parseMultipart() throws IOException {
        Map<String, Part> result = new HashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) return result;
        // With "multipart/form-data; boundary=\"abc\"; charset=x", the text after boundary= loses
        // its quotes, is cut at the next ; and trimmed, giving abc.
        String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
        byte[] data = body();
        // ISO-8859-1 maps each boundary character to one byte, so the mark can be matched byte for
        // byte against the raw body.
        byte[] mark = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(data, mark, 0);
        while (pos >= 0) {
            int start = pos + mark.length;
            // A mark followed by "--" is the closing delimiter, so the loop ends there.
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') break;
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(data, mark, start);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(data, start, headersEnd - start, StandardCharsets.UTF_8);
            Part part = new Part();
            // The part's data runs from after the blank line to before the CRLF that precedes the
            // next mark. With "--abc\r\nContent-Disposition: form-data;
            // name=\"t\"\r\n\r\nhi\r\n--abc--", part t holds "hi". The max keeps the range from
            // going negative.
            part.data = Arrays.copyOfRange(data, headersEnd + 4, Math.max(headersEnd + 4, next - 2));
            String name = null;
            // The header text begins with the CRLF after the mark, so the first line is empty and
            // matches neither branch.
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    name = attribute(line, "name");
                    part.fileName = attribute(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    // The header name is matched in lower case, but the value is cut from the
                    // original line; 13 is the length of "content-type:".
                    part.contentType = line.substring(13).trim();
                }
            }
            // A part without a name is dropped, and a repeated name keeps the last part.
            if (name != null) result.put(name, part);
            pos = next;
        }
        return result;
    }

    /**
     * The header is split on ; and each piece is trimmed, so looking up "name" does not match the
     * piece "filename=...". Quotes are stripped from the value.
     */
    private static String attribute(String header, String key) {
        for (String piece : header.split(";")) {
            piece = piece.trim();
            if (piece.startsWith(key + "=")) return piece.substring(key.length() + 1).replace("\"", "");
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** The value after "Bearer " in the Authorization header, or "". */
    public String bearer() {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        // The prefix check is case-sensitive, so "bearer x" gives ""; 7 is the length of "Bearer
        // ".
        if (auth == null || !auth.startsWith("Bearer ")) return "";
        return auth.substring(7).trim();
    }

    /** The signed-in user of the Bearer session id; answers the 40000 error and gives null if none. */
    public Store.User user() throws IOException {
        // On null the error is already sent, so the caller must stop, since any reply it sends
        // later is dropped.
        Store.User user = db.sessionUser(bearer());
        if (user == null) error(40000);
        return user;
    }

    /** Reads need the app's API token (or a user session); answers the 40000 error when missing. */
    public boolean app() throws IOException {
        if (db.validAppToken(bearer()) || db.sessionUser(bearer()) != null) return true;
        error(40000);
        return false;
    }

    public void reply(JsonElement json) throws IOException {
        bytes(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    public void ok(int code) throws IOException {
        reply(envelope("ok", code, null));
    }

    public void error(int code) throws IOException {
        reply(envelope("error", code, null));
    }

    public void error(int code, String info) throws IOException {
        reply(envelope("error", code, info));
    }

    /**
     * For example, envelope("error", 40000, null) gives {"type":"error","code":40000}; info is
     * added only when it is not null.
     */
    public static JsonObject envelope(String type, int code, String info) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.addProperty("code", code);
        if (info != null) o.addProperty("info", info);
        return o;
    }

    public void bytes(int status, String contentType, byte[] data) throws IOException {
        if (answered) return;
        // The flag is set before sending, so a send that throws still counts as answered.
        answered = true;
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // With HttpServer, a length of -1 means no body, whereas 0 would mean a chunked body of
        // any length; an empty array therefore sends headers only.
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        // Closing the response stream completes the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    public void notFound() throws IOException {
        // Unlike error(), which replies with status 200, this reply carries status 404, with the
        // method and path in info.
        bytes(404, "application/json; charset=utf-8",
                envelope("error", 40400, "not found: " + method + " " + path).toString().getBytes(StandardCharsets.UTF_8));
    }

    boolean answered() {
        return answered;
    }
}
