/*
 * Logs a user in on the test server the way the login page does: an e-mail login through LoginApi,
 * then an account fetch with the new session id through AccountFetcher. One Outcome object is the
 * callback for both calls, blocks the test until each answers, and fails unless the answer is
 * success.
 */
package io.github.renmezo.easynews.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.StandIn;
import io.github.renmezo.easynews.account.api.LoginApi;
import io.github.renmezo.easynews.api.message.AccountCallback;
import io.github.renmezo.easynews.api.message.AuthCallback;
import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.user.AccountFetcher;

import org.robolectric.Robolectric;

import java.util.concurrent.atomic.AtomicReference;

/** Logging in on the server stand-in. */
public final class Net {
    private Net() {
    }

    /** Logs in and fetches the account, as the login page does. */
    public static void login(String email, String password) throws InterruptedException {
        // When no screen is given, a bare Activity is built and set up through Robolectric to
        // serve as the context.
        login(Robolectric.buildActivity(Activity.class).setup().get(), email, password);
    }

    /** The same from the given screen. */
    public static void login(Activity activity, String email, String password) throws InterruptedException {
        Outcome outcome = new Outcome();
        LoginApi.loginWithEmail(activity, email, password, outcome);
        outcome.await();
        assertTrue(ELer.getInstance().loggedIn);
        // The fetch uses the session id the login stored, so it runs only after the login is
        // confirmed.
        AccountFetcher.fetchAccount(activity, NetworkUtils.getSessionId(activity), outcome);
        outcome.await();
    }

    private static class Outcome implements AuthCallback, AccountCallback {
        /**
         * Holds the latest answer: "ok" on success, the error message otherwise, and null while
         * waiting.
         */
        final AtomicReference<String> result = new AtomicReference<>();

        @Override
        public void onComplete() {
            result.set("ok");
        }

        @Override
        public void onError(String message) {
            result.set(message);
        }

        void await() throws InterruptedException {
            StandIn.await("the answer", () -> result.get() != null);
            // getAndSet(null) checks and clears the answer in one step, so the same Outcome can
            // wait for the next call.
            assertEquals("ok", result.getAndSet(null));
        }
    }
}
