/*
 * Holds, as static members, regular expressions for recognising media links and pulling article
 * bodies out of HTML, plus the base addresses of remote endpoints.
 */
package io.github.renmezo.easynews.api.message;

import java.util.regex.Pattern;

public class ApiConfig {
        /**
         * Matches a whole string ending in .mp3, .mp4 or .jpg in any case, and group 1 is
         * everything before that final extension, e.g. "a.b.MP3" gives "a.b". The next pattern
         * checks only the leading "http", so "https" addresses match too.
         */
        public static final Pattern MEDIA_URL_FINDER_PATTERN = Pattern.compile("(.+?)\\.(?:mp3|mp4|jpg)$",Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        public static final Pattern IS_HTTP_HEADER_URL = Pattern.compile("^http.*",Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        /**
         * Both article patterns capture text across line breaks, starting after the opening
         * marker. The lazy group stops at the first closing </div> or </section>.
         */
        public static final Pattern WHOLE_TEXT_ARTICLE_PATTERN = Pattern.compile("id\\s*=\\s*\"newsarticle\"\\s*>(.+?)</div>",Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        public static final Pattern WHOLE_TEXT_EASY_ARTICLE_PATTERN = Pattern.compile("class=\"module--content\">(.+?)</section>",Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

        /**
         * Some bases end with "/" (userBaseUrl, lessonBaseUrl) and others don't, so the separator
         * for a joined path depends on which base is used.
         */
        public static String koyomiUrl = "https://www3.nhk.or.jp/news/json/koyomi.json";
        public static String sideMenuImageUrl = "https://storage.vendor.example/app-src/side_menu_img.jpg";
        public static String userBaseUrl = "https://storage.vendor.example/user/";
        public static String appSourceUrl = "https://storage.vendor.example/app-src";
        public static String lessonBaseUrl = "https://storage.vendor.example/lesson/";
        public static String channelBaseUrl = "https://channel.storage.vendor.example";
        public static String kitsUrl = "https://www.vendor.example/kits";
        public static String apiBaseUrl = "https://www.vendor.example/api/13.0.5";

        /**
         * Points every address above at another server, e.g. "http://127.0.0.1:8080" (the server
         * stand-in, see the README): the scheme and host of each are replaced, its path kept. ELer
         * calls it first thing at start with the system property easynews.server; null or empty
         * keeps the addresses.
         */
        public static void useServer(String server) {
                if (server == null || server.isEmpty()) return;
                koyomiUrl = rehost(koyomiUrl, server);
                sideMenuImageUrl = rehost(sideMenuImageUrl, server);
                userBaseUrl = rehost(userBaseUrl, server);
                appSourceUrl = rehost(appSourceUrl, server);
                lessonBaseUrl = rehost(lessonBaseUrl, server);
                channelBaseUrl = rehost(channelBaseUrl, server);
                kitsUrl = rehost(kitsUrl, server);
                apiBaseUrl = rehost(apiBaseUrl, server);
        }

        private static String rehost(String url, String server) {
                String host = server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
                String path = java.net.URI.create(url).getRawPath();
                return host + (path == null ? "" : path);
        }
}
