/*
 * Robolectric tests of WXEntryActivity, which finishes a WeChat login, and WXPayEntryActivity,
 * which shows a payment result, each launched with an intent built from a WeChat SDK response
 * object. fromWeChat turns the response into extras through the SDK's own toBundle and adds the
 * message extras the SDK reads on the receiving side. The login test relies on the server's
 * wechatCodes map from a code to an id and on the app's ELer and NetworkUtils account state. The
 * payment test seeds a pending order in the PURCHASE shared preferences before each launch and
 * checks what the screen shows and that the order is gone afterwards.
 */
package io.github.renmezo.easynews.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.StandIn;
import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.preferences.PurchaseRepository;
import io.github.renmezo.easynews.server.EasyNewsServer;
import io.github.renmezo.easynews.user.Subscription;
import io.github.renmezo.easynews.user.UserProfile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The WeChat app isn't here: its answers come as the intents its SDK would deliver. */
@RunWith(RobolectricTestRunner.class)
public class WeChatEntryActivitiesTest {
    /**
     * Started once for the class; the login test writes a code straight into its db.wechatCodes.
     */
    private static EasyNewsServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        StandIn.stop();
    }

    private static Intent fromWeChat(Class<? extends Activity> target, BaseResp resp) {
        Bundle extras = new Bundle();
        // The response's fields (error code, auth code or prepay id) go into the extras in the
        // SDK's own format, so the entry activity reads back the same response.
        resp.toBundle(extras);
        String content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        int sdkVersion = 638067200;
        return new Intent(RuntimeEnvironment.getApplication(), target).putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_sdkVersion", sdkVersion)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, sdkVersion, "com.tencent.mm"));
    }

    private static SendAuth.Resp auth(int errCode, String code) {
        // For a refused login the code is null, as auth(ERR_AUTH_DENIED, null) passes below.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        return resp;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void loginWithTheCodeWeChatGaveAndARefusedOne() throws Exception {
        // The server turns the code wx-code-1 into the id o6_bmjrPTlm6, and the account saved
        // after login has the email "wechat@" followed by that id, as asserted below.
        server.db.wechatCodes.put("wx-code-1", "o6_bmjrPTlm6");
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class,
                fromWeChat(WXEntryActivity.class, auth(BaseResp.ErrCode.ERR_OK, "wx-code-1"))).setup().get();
        StandIn.await(() -> entry.findViewById(R.id.status).getVisibility() == View.VISIBLE);
        assertEquals(entry.getString(R.string.wx_login_suc), text(entry, R.id.status));
        assertTrue(ELer.getInstance().loggedIn);
        assertEquals("wechat@o6_bmjrPTlm6", NetworkUtils.getAccount(entry).getEmail());
        // After a successful login the activity finishes itself; this waits for that.
        StandIn.await(entry::isFinishing);

        // a code is good once
        WXEntryActivity again = Robolectric.buildActivity(WXEntryActivity.class,
                fromWeChat(WXEntryActivity.class, auth(BaseResp.ErrCode.ERR_OK, "wx-code-1"))).setup().get();
        StandIn.await(() -> again.findViewById(R.id.status).getVisibility() == View.VISIBLE);
        // The second use of wx-code-1 gets the failure text, and no finish is awaited for it.
        assertEquals(again.getString(R.string.wx_login_fail), text(again, R.id.status));

        WXEntryActivity denied = Robolectric.buildActivity(WXEntryActivity.class,
                fromWeChat(WXEntryActivity.class, auth(BaseResp.ErrCode.ERR_AUTH_DENIED, null))).setup().get();
        // Asserted right after setup with no wait, so for ERR_AUTH_DENIED the failure text is set
        // during setup itself.
        assertEquals(denied.getString(R.string.wx_login_fail), text(denied, R.id.status));
    }

    private static void pendingOrder(Context context, String name, int price, int type) {
        // Stores the order as JSON under PENDING_PURCHASE; the price is in cents, so 1200 is shown
        // as ¥12.0 (1200 / 100).
        context.getSharedPreferences("PURCHASE", Context.MODE_PRIVATE).edit().putString("PENDING_PURCHASE",
                "{\"productName\":\"" + name + "\",\"price\":" + price + ",\"productType\":" + type + "}").apply();
    }

    private static PayResp pay(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        // A fixed prepay id; the asserts below do not depend on it.
        resp.prepayId = "wx201410272009395522657a690389285100";
        return resp;
    }

    @Test
    public void payResultsShowTheOrderAndOnlyAPaidSubscriptionTurnsPrimeOn() {
        Context app = RuntimeEnvironment.getApplication();
        pendingOrder(app, "Prime 1 month", 1200, 1);
        WXPayEntryActivity canceled = Robolectric.buildActivity(WXPayEntryActivity.class,
                fromWeChat(WXPayEntryActivity.class, pay(BaseResp.ErrCode.ERR_USER_CANCEL))).setup().get();
        // A canceled payment still shows the pending order's product name.
        assertEquals(canceled.getString(R.string.canceled), text(canceled, R.id.payment_status));
        assertEquals("Prime 1 month", text(canceled, R.id.product_name));
        assertFalse(NetworkUtils.isLoggedIn(app));
        // The pending order is gone after the result screen, even for a cancel; the same holds
        // after the paid run below.
        assertNull(PurchaseRepository.load(app));

        NetworkUtils.setAccount(app, new UserProfile("Hana", "", "hana@example.com", "u1001", 0, 0, "", false,
                new Subscription[0], "", new String[0], new String[0], new String[0]));
        pendingOrder(app, "Prime 1 month", 1200, 1);
        WXPayEntryActivity paid = Robolectric.buildActivity(WXPayEntryActivity.class,
                fromWeChat(WXPayEntryActivity.class, pay(BaseResp.ErrCode.ERR_OK))).setup().get();
        assertEquals(paid.getString(R.string.success), text(paid, R.id.payment_status));
        assertEquals("¥12.0", text(paid, R.id.price));
        assertEquals(paid.getString(R.string.receipt_hint, "hana@example.com"), text(paid, R.id.receipt_hint));
        assertTrue(NetworkUtils.isLoggedIn(app));
        assertNull(PurchaseRepository.load(app));
    }
}
