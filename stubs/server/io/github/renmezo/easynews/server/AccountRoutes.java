/*
 * Accounts (account/api, user/*, googlelogin, token.TokenManager): the app's API token, e-mailed
 * codes, sign-up, login with a password or a refresh token, logout, password reset, the account
 * and its fields, coins, the avatar, and the Google token exchange. Codes are those
 * ErrorMessages.authMessage and accountMessage map.
 */
package io.github.renmezo.easynews.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collection;

/**
 * Registers each account route on the Router. Handlers read the JSON body or a multipart part from
 * the Call, check and change the Store's maps of users, codes, sessions and refresh tokens, and
 * answer with reply, ok or an error code. Routes that use c.user() return at once when it gives
 * null. verifycode, signup and passwd find their e-mailed code by the request's Bearer value.
 */
final class AccountRoutes {
    private AccountRoutes() {
    }

    static void add(Router r) {
        // TokenManager.fetchToken: {token, expire_time (epoch ms)}; reads send it as their Bearer
        r.api("GET", "/token", c -> c.reply(c.db.newAppToken()));

        r.api("POST", "/user/emailvcode", c -> {
            String email = str(c.json(), "email");
            if (!email.contains("@")) c.error(40001);
            else if (c.db.userByEmail(email) != null) c.error(40006);
            else c.reply(rcode(c.db.mailCode(email, "signup")));
        });
        r.api("POST", "/user/emailrcode", c -> {
            String email = str(c.json(), "email");
            if (c.db.userByEmail(email) == null) c.error(40003);
            else c.reply(rcode(c.db.mailCode(email, "recovery")));
        });
        r.api("POST", "/user/verifycode", c -> {
            Store.Code code = c.db.code(c.bearer());
            if (code == null || !code.code.equals(str(c.json(), "verification_code").trim())) {
                c.error(40002);
            } else {
                code.verified = true;
                c.ok(20002);
            }
        });
        r.api("POST", "/user/signup", c -> {
            JsonObject body = c.json();
            Store.Code code = c.db.code(c.bearer());
            String email = str(body, "email");
            // The code must be verified and made for signup, and it must be for this e-mail,
            // ignoring case and outer spaces; it is removed only on success, so a failed signup
            // can be retried.
            if (code == null || !code.verified || !code.purpose.equals("signup") || !code.email.equalsIgnoreCase(email.trim())) {
                c.error(40002);
            } else if (c.db.userByEmail(email) != null) {
                c.error(40006);
            } else if (str(body, "name").isEmpty() || str(body, "passwd").isEmpty()) {
                c.error(40001);
            } else {
                c.db.codes.remove(c.bearer());
                Store.User u = c.db.newUser(email, str(body, "name"), str(body, "passwd"));
                c.db.users.put(u.id, u);
                c.reply(c.db.login(u));
            }
        });
        r.api("PUT", "/user/passwd", c -> {
            Store.Code code = c.db.code(c.bearer());
            String passwd = str(c.json(), "passwd");
            Store.User u = code == null ? null : c.db.userByEmail(code.email);
            if (u == null || !code.verified || !code.purpose.equals("recovery") || passwd.isEmpty()) {
                c.error(40007);
            } else {
                c.db.codes.remove(c.bearer());
                c.db.setPassword(u, passwd);
                c.db.logoutEverywhere(u);
                c.ok(20006);
            }
        });

        r.api("POST", "/user/login/mobile", c -> {
            JsonObject body = c.json();
            Store.User u = c.db.userByEmail(str(body, "email"));
            if (u == null) c.error(40003);
            else if (!c.db.passwordMatches(u, str(body, "passwd"))) c.error(40004);
            else c.reply(c.db.login(u));
        });
        r.api("POST", "/user/login/token", c -> {
            // a refresh token is good for one renewal: the reply carries its successor
            String userId = c.db.refreshTokens.remove(str(c.json(), "refresh_token"));
            Store.User u = userId == null ? null : c.db.users.get(userId);
            if (u == null) c.error(40009);
            else c.reply(c.db.login(u));
        });
        r.api("PUT", "/user/logout/mobile", c -> {
            Store.Session s = c.db.sessions.remove(c.bearer());
            if (s == null) {
                c.error(40000);
            } else {
                c.db.refreshTokens.remove(s.refreshToken);
                c.ok(20018);
            }
        });

        r.api("GET", "/user/account", c -> {
            Store.User u = c.user();
            if (u != null) c.reply(account(u));
        });
        r.api("PUT", "/user/coin", c -> {
            Store.User u = c.user();
            if (u == null) return;
            JsonObject body = c.json();
            // add > 0 moves coins from the phone's wallet to the account, add < 0 back again
            if (!body.has("add") || u.coins + body.get("add").getAsInt() < 0) {
                c.error(40012);
            } else {
                u.coins += body.get("add").getAsInt();
                c.ok(20012);
            }
        });
        r.api("PUT", "/user/location", c -> field(c, "user_location", 20013, 40013));
        r.api("PUT", "/user/signature", c -> field(c, "signature", 20015, 40015));
        r.api("PUT", "/user/name", c -> field(c, "user_name", 20017, 40017));
        r.api("PUT", "/user/avatar", c -> {
            Store.User u = c.user();
            if (u == null) return;
            Call.Part part = c.part("avatar");
            if (part == null || part.data.length == 0) c.error(40021);
            else if (!Png.isImage(part.data)) c.error(40020);
            else {
                u.avatar = part.data;
                c.ok(20011);
            }
        });
        // account.avatar_url is relative to apiBaseUrl (UserHelper.buildUrl)
        r.api("GET", "/user/avatar/*", c -> StorageRoutes.avatar(c, c.path.substring("/user/avatar/".length())));

        r.api("GET", "/oauth/google/login", c -> {
            if (!c.app()) return;
            String email = c.db.googleTokens.get(c.param("token"));
            if (email == null) {
                c.error(40001, "This server can't ask Google to check the sign-in; use e-mail and password.");
                return;
            }
            Store.User u = c.db.userByEmail(email);
            if (u == null) {
                u = c.db.newUser(email, email.substring(0, email.indexOf('@')), c.db.newId());
                c.db.users.put(u.id, u);
            }
            c.reply(c.db.login(u));
        });
    }

    private static JsonObject rcode(String rcode) {
        JsonObject o = new JsonObject();
        o.addProperty("session_id", rcode);
        return o;
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static void field(Call c, String key, int ok, int error) throws Exception {
        Store.User u = c.user();
        if (u == null) return;
        String value = str(c.json(), key).trim();
        if (value.isEmpty() && key.equals("user_name")) {
            c.error(error);
            return;
        }
        if (key.equals("user_name")) u.name = value;
        else if (key.equals("signature")) u.signature = value;
        else u.location = value;
        c.ok(ok);
    }

    static JsonObject account(Store.User u) {
        JsonObject o = new JsonObject();
        o.addProperty("email", u.email);
        o.addProperty("user_name", u.name);
        o.addProperty("user_id", u.id);
        o.addProperty("signature", u.signature);
        o.addProperty("user_location", u.location);
        o.addProperty("avatar_url", u.avatar == null ? "" : "/user/avatar/" + u.id);
        o.addProperty("reputation", u.reputation);
        o.addProperty("eler_coins", u.coins);
        o.addProperty("remove_ads", u.removeAds);
        o.add("prime_subscriptions", u.subscriptions);
        o.add("my_podcasts", array(u.podcasts));
        o.add("my_lessons", array(u.lessons));
        o.add("my_channels", array(u.channels));
        return o;
    }

    static JsonArray array(Collection<String> values) {
        JsonArray a = new JsonArray();
        values.forEach(a::add);
        return a;
    }
}
