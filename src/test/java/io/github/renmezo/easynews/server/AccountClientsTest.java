/*
 * Drives the app's login, signup, account and settings clients end to end against an
 * EasyNewsServer started once for the class. Each client reports through one of four callback
 * interfaces, all implemented by Outcome, which records a result string that the test blocks on.
 * The session ids the clients save through NetworkUtils feed the calls that follow, so each test's
 * steps must run in order. The server is static, so its accounts and sessions carry over between
 * the tests of this class.
 */
package io.github.renmezo.easynews.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.StandIn;
import io.github.renmezo.easynews.account.api.LoginApi;
import io.github.renmezo.easynews.account.api.RecoveryCodeApi;
import io.github.renmezo.easynews.account.api.SignupApi;
import io.github.renmezo.easynews.api.message.AccountCallback;
import io.github.renmezo.easynews.api.message.ApiConfig;
import io.github.renmezo.easynews.api.message.AuthCallback;
import io.github.renmezo.easynews.api.message.EmailCallback;
import io.github.renmezo.easynews.api.message.ResultCallback;
import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.user.AccountFetcher;
import io.github.renmezo.easynews.user.UserSettingsApi;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/** The app's own account clients against the server stand-in, reached through the easynews.server setting. */
@RunWith(RobolectricTestRunner.class)
public class AccountClientsTest {
    private static EasyNewsServer server;
    private Activity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        StandIn.stop();
    }

    @Before
    public void setUp() {
        // A fresh started Activity per test; the clients take it, and the expected messages come
        // from its string resources.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** What a callback got: "ok[:text]" or "error:text". */
    private static class Outcome implements AuthCallback, EmailCallback, AccountCallback, ResultCallback {
        final AtomicReference<String> result = new AtomicReference<>();

        /**
         * onComplete yields plain "ok", while onResult keeps the message after "ok:", so the
         * assertions can tell the two apart.
         */
        @Override public void onComplete() { result.set("ok"); }
        @Override public void onResult(String message) { result.set("ok:" + message); }
        @Override public void onError(String message) { result.set("error:" + message); }

        String await() throws InterruptedException {
            StandIn.await("an answer", () -> result.get() != null);
            // Clearing the slot lets the same Outcome serve the next call; without the clear, the
            // next await would return the previous answer at once.
            return result.getAndSet(null);
        }
    }

    @Test
    public void logInFetchTheAccountChangeTheNameAndMoveCoins() throws Exception {
        // The clients must point at this server's "/api/" path, or every later call would go
        // elsewhere.
        assertTrue(ApiConfig.apiBaseUrl.startsWith(server.baseUrl() + "/api/"));
        Outcome outcome = new Outcome();
        LoginApi.loginWithEmail(activity, "ken@example.com", "wrong", outcome);
        // A wrong password comes back as the password_not_match resource text, and the login flag
        // stays off.
        assertEquals("error:" + activity.getString(R.string.password_not_match), outcome.await());
        assertFalse(ELer.getInstance().loggedIn);

        LoginApi.loginWithEmail(activity, "ken@example.com", "fuji2024", outcome);
        assertEquals("ok", outcome.await());
        assertTrue(ELer.getInstance().loggedIn);
        // The session saved by a successful login is passed to every account and settings call
        // that follows.
        String session = NetworkUtils.getSessionId(activity);

        AccountFetcher.fetchAccount(activity, session, outcome);
        assertEquals("ok", outcome.await());
        assertEquals("Ken", NetworkUtils.getAccount(activity).getName());
        assertEquals(30, NetworkUtils.getAccount(activity).getCoins());

        UserSettingsApi.updateName(activity, session, "Kenji", outcome);
        assertEquals("ok:" + activity.getString(R.string.update_user_name_suc), outcome.await());
        // The account starts with 30 coins, so adding -31 would go below zero and is refused.
        // Adding 12 then gives 30 + 12 = 42, which the refetch confirms.
        UserSettingsApi.addCoins(activity, session, -31, outcome);
        assertEquals("error:" + activity.getString(R.string.update_eler_coin_fail), outcome.await());
        UserSettingsApi.addCoins(activity, session, 12, outcome);
        assertTrue(outcome.await().startsWith("ok"));

        AccountFetcher.fetchAccount(activity, session, outcome);
        assertEquals("ok", outcome.await());
        assertEquals("Kenji", NetworkUtils.getAccount(activity).getName());
        assertEquals(42, NetworkUtils.getAccount(activity).getCoins());
    }

    @Test
    public void signUpWithTheEmailedCode() throws Exception {
        Outcome outcome = new Outcome();
        SignupApi.requestEmailCode(activity, "nao@example.com", outcome);
        assertEquals("ok", outcome.await());
        // requestEmailCode saves its answer where the session id is kept; that value is then
        // passed as the rcode for verification and signup.
        String rcode = NetworkUtils.getSessionId(activity);

        // Chooses a code certain to differ from the last one sent: "000000", or "111111" when that
        // was the sent code.
        RecoveryCodeApi.verifyCode(activity, "000000".equals(server.lastCode()) ? "111111" : "000000", outcome, rcode);
        assertTrue(outcome.await().startsWith("error:"));
        RecoveryCodeApi.verifyCode(activity, server.lastCode(), outcome, rcode);
        assertTrue(outcome.await().startsWith("ok"));
        // Signup succeeds only with the same rcode that was verified, and it leaves the client
        // logged in.
        SignupApi.signUp(activity, "nao@example.com", "Nao", "umi2025", outcome, rcode);
        assertEquals("ok", outcome.await());
        assertTrue(ELer.getInstance().loggedIn);

        AccountFetcher.fetchAccount(activity, NetworkUtils.getSessionId(activity), outcome);
        assertEquals("ok", outcome.await());
        assertEquals("nao@example.com", NetworkUtils.getAccount(activity).getEmail());
        assertEquals("Nao", NetworkUtils.getAccount(activity).getName());
    }
}
