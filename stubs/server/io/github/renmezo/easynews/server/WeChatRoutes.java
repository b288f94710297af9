/*
 * WeChat (wxapi.WeChatLogin, wxapi.PaymentService). This server can't ask WeChat anything: a login
 * code counts only when a test has registered it (db.wechatCodes: code -> WeChat openid; the
 * account's e-mail is "wechat@<openid>"), and a reported payment is never confirmed: it answers
 * unpaid.
 */
package io.github.renmezo.easynews.server;

final class WeChatRoutes {
    private WeChatRoutes() {
    }

    static void add(Router r) {
        r.api("POST", "/user/login/wechat", c -> {
            String openId = c.db.wechatCodes.remove(AccountRoutes.str(c.json(), "code"));
            if (openId == null) {
                c.error(40002);
                return;
            }
            String email = "wechat@" + openId;
            Store.User u = c.db.userByEmail(email);
            if (u == null) {
                u = c.db.newUser(email, "WeChat " + openId, c.db.newId());
                c.db.users.put(u.id, u);
            }
            c.reply(c.db.login(u));
        });
        r.api("POST", "/wechat/pay", c -> {
            if (c.user() == null) return;
            c.error(39999, "unpaid: this server can't ask WeChat Pay about the order");
        });
    }
}
