package io.github.renmezo.easynews.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import io.github.renmezo.easynews.account.api.LoginApi;
import io.github.renmezo.easynews.api.message.AccountCallback;
import io.github.renmezo.easynews.api.message.AuthCallback;
import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.user.AccountFetcher;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Waiting on the (paused) main looper for what the server stand-in answers, and logging in there. */
public final class Net {
    private Net() {
    }

    public static void until(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Lets background work that posts to the main looper run for about ms milliseconds. */
    public static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Logs in and fetches the account, as the login page does. */
    public static void login(String email, String password) throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Outcome outcome = new Outcome();
        LoginApi.loginWithEmail(activity, email, password, outcome);
        outcome.await();
        AccountFetcher.fetchAccount(activity, NetworkUtils.getSessionId(activity), outcome);
        outcome.await();
    }

    private static class Outcome implements AuthCallback, AccountCallback {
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
            until(() -> result.get() != null);
            assertEquals("ok", result.getAndSet(null));
        }
    }
}
