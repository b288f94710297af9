/*
 * A STAND-IN for the app's own server (www.vendor.example and its storage hosts), which can't be
 * had. It is not that server: a small HTTP server on the JDK's com.sun.net.httpserver that answers
 * the endpoints the app's API clients call, with the fields they send and read, doing the work
 * behind them on data kept in memory and seeded from seed.json. It mails nothing (a code it would
 * mail is printed), asks Google nothing (Google tokens are refused), sells nothing (its billing key
 * verifies no purchase), and its language services run locally (Kuromoji for readings).
 *
 * Run: java ... io.github.renmezo.easynews.server.EasyNewsServer PORT [PUBLIC_BASE_URL]
 * (see the README), then start the app with -Deasynews.server=http://127.0.0.1:PORT.
 * Tests: EasyNewsServer s = EasyNewsServer.startLocal(); s.baseUrl(); s.lastCode(); s.stop().
 *
 * Each area's routes sit in their own class, registered in routes() below.
 */
package io.github.renmezo.easynews.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EasyNewsServer {
    private final HttpServer http;
    private final ExecutorService pool;
    public final Store db;

    private EasyNewsServer(String host, int port, String publicBase) throws IOException {
        http = HttpServer.create(new InetSocketAddress(host, port), 0);
        String base = publicBase != null ? publicBase : "http://127.0.0.1:" + http.getAddress().getPort();
        db = new Store(base);
        Router router = new Router(db);
        routes(router);
        http.createContext("/", router::dispatch);
        pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "easynews-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.start();
    }

    /** Every area's routes, in one place. */
    private static void routes(Router r) {
        AccountRoutes.add(r);
        ChannelRoutes.add(r);
        PodcastRoutes.add(r);
        LessonRoutes.add(r);
        TranscriptRoutes.add(r);
        LikeRoutes.add(r);
        CommentRoutes.add(r);
        InfoRoutes.add(r);
        NotificationRoutes.add(r);
        WeChatRoutes.add(r);
        FuriganaRoutes.add(r);
        LanguageRoutes.add(r);
        VisionRoutes.add(r);
        DictionaryRoutes.add(r);
        StorageRoutes.add(r);
        WordbookRoutes.add(r);
    }

    /** Starts the stand-in in this process on a free port of 127.0.0.1. */
    public static EasyNewsServer startLocal() throws IOException {
        return new EasyNewsServer("127.0.0.1", 0, null);
    }

    /** e.g. http://127.0.0.1:PORT: the value of the app's easynews.server setting */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** baseUrl() plus the path of ApiConfig.apiBaseUrl */
    public String apiUrl() {
        return baseUrl() + Router.API_PREFIX;
    }

    /** The last code the stand-in "mailed" (sign-up or password recovery). */
    public String lastCode() {
        return db.lastCode;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String publicBase = args.length > 1 ? args[1] : null;
        EasyNewsServer s = new EasyNewsServer("127.0.0.1", port, publicBase);
        System.out.println("[easynews server] stand-in for the app's server, listening on " + s.db.base
                + " (API " + s.db.base + Router.API_PREFIX + "); start the app with -Deasynews.server=" + s.db.base);
    }
}
