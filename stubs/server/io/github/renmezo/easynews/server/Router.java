/*
 * The server stand-in's route table. api(...) routes live below ApiConfig.apiBaseUrl's path
 * (/api/13.0.5); file(...) routes are whole paths (the storage hosts and the almanac, whose
 * addresses keep their paths when the app is pointed at the stand-in). A path ending in "/*"
 * matches everything below it; the longest match wins.
 */
package io.github.renmezo.easynews.server;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.List;

public class Router {
    public static final String API_PREFIX = "/api/13.0.5";

    public interface Handler {
        void handle(Call call) throws Exception;
    }

    private static class Route {
        final String method;
        final String path;
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.path = path;
            this.handler = handler;
        }

        boolean matches(String method, String path) {
            if (!this.method.equals(method)) return false;
            if (this.path.endsWith("/*")) return path.startsWith(this.path.substring(0, this.path.length() - 1));
            return this.path.equals(path);
        }
    }

    private final List<Route> routes = new ArrayList<>();
    private final Store db;

    Router(Store db) {
        this.db = db;
    }

    /** A route of the app's API, e.g. api("GET", "/user/account", handler). */
    public void api(String method, String path, Handler handler) {
        routes.add(new Route(method, API_PREFIX + path, handler));
    }

    /** A route outside the API: storage files, the almanac. */
    public void file(String method, String path, Handler handler) {
        routes.add(new Route(method, path, handler));
    }

    void dispatch(HttpExchange exchange) {
        String full = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Route best = null;
        for (Route r : routes) {
            if (r.matches(method, full) && (best == null || r.path.length() > best.path.length())) best = r;
        }
        String path = best != null && best.path.startsWith(API_PREFIX + "/") ? full.substring(API_PREFIX.length()) : full;
        Call call = new Call(exchange, path, db);
        try {
            if (best == null) {
                call.notFound();
            } else {
                synchronized (db) {
                    best.handler.handle(call);
                }
                if (!call.answered()) call.notFound();
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                call.bytes(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes());
            } catch (Exception ignored) {
                // the client has gone
            }
        } finally {
            exchange.close();
        }
    }
}
