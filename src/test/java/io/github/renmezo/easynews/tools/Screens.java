package io.github.renmezo.easynews.tools;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.dialog.StringListDialog;
import io.github.renmezo.easynews.server.EasyNewsServer;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The language tools' tests: the server stand-in reached through the easynews.server setting, a tool
 * screen hosted in MainActivity's content container, and the list picker driven by hand.
 */
public final class Screens {
    public static EasyNewsServer server;

    private Screens() {
    }

    /** From @BeforeClass: before the Application starts, so that ApiConfig points at the stand-in. */
    public static void startServer() throws Exception {
        server = EasyNewsServer.startLocal();
        System.setProperty("easynews.server", server.baseUrl());
    }

    public static void stopServer() {
        System.clearProperty("easynews.server");
        server.stop();
    }

    public static MainActivity host(Fragment fragment) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commitNow();
        return activity;
    }

    /** Runs the main looper (background replies post to it) until the condition holds, 10 s at most. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue("waited for " + what, condition.getAsBoolean());
    }

    /** Picks the entry with this text in the list picker that is showing. */
    public static void pick(FragmentActivity activity, String choice) {
        shadowOf(Looper.getMainLooper()).idle();
        StringListDialog dialog = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof StringListDialog) dialog = (StringListDialog) f;
        }
        assertTrue("list picker showing", dialog != null);
        RecyclerView list = dialog.getView().findViewById(R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView button = row.findViewById(R.id.choice);
            if (button.getText().toString().equals(choice)) {
                button.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no entry " + choice);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static void click(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

}
