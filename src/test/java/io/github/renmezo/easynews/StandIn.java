package io.github.renmezo.easynews;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import io.github.renmezo.easynews.server.EasyNewsServer;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the server stand-in the app is pointed at (the easynews.server setting), waiting on the
 * paused main looper while background work (Volley, OkHttp, Rx, Picasso) posts its results to it, and a page
 * hosted in MainActivity's content container.
 */
public final class StandIn {
    public static EasyNewsServer server;

    private StandIn() {
    }

    /** From @BeforeClass: before the Application starts, which reads the setting into ApiConfig. */
    public static EasyNewsServer start() throws Exception {
        server = EasyNewsServer.startLocal();
        System.setProperty("easynews.server", server.baseUrl());
        return server;
    }

    /** From @AfterClass. */
    public static void stop() {
        System.clearProperty("easynews.server");
        server.stop();
    }

    /**
     * Runs the main looper until the condition holds, and returns at once when it does; fails after 30 s of
     * real time (a slow machine needs more than a quick one, a passing run no more).
     */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        await("the condition", condition);
    }

    /** Lets the main looper's clock run on by about ms, in steps that leave background work time to post. */
    public static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** A new MainActivity showing the page in its content container. */
    public static MainActivity host(Fragment page) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        show(activity, page);
        return activity;
    }

    /** Shows the page in the activity's content container, as the drawer does. */
    public static <F extends Fragment> F show(FragmentActivity activity, F page) {
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content, page).commitNow();
        return page;
    }
}
