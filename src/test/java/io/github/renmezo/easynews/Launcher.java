package io.github.renmezo.easynews;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;

import com.google.android.material.navigation.NavigationView;

import io.github.renmezo.easynews.server.EasyNewsServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the program (README): `mvn -q test -Dtest=Launcher`. Robolectric is the host: this class does the host's
 * part only. It starts the server stand-in, points the app at it (the easynews.server setting), starts the
 * manifest's launcher activity as a launcher would, follows it to the screen it opens and prints what that screen
 * shows. Not a test of the suite (its name doesn't end in Test).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private static EasyNewsServer server;

    /** Before the Application starts, which reads the setting. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = EasyNewsServer.startLocal();
        System.setProperty("easynews.server", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("easynews.server");
        server.stop();
    }

    @Test
    public void launch() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class), launcher).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        for (int i = 0; i < 40; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        System.out.println("Launcher " + splash.getLocalClassName() + " opened " + screen.getLocalClassName());
        System.out.println("Title: " + screen.getTitle());
        Menu drawer = ((NavigationView) screen.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < drawer.size(); i++) {
            if (drawer.getItem(i).isVisible()) {
                System.out.println("Drawer " + i + ": " + drawer.getItem(i).getTitle()
                        + (drawer.getItem(i).isChecked() ? "  (shown)" : ""));
            }
        }
    }
}
