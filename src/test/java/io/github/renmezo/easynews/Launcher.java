package io.github.renmezo.easynews;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;

import com.google.android.material.navigation.NavigationView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the program (README): `mvn -q test -Dtest=Launcher`. Robolectric is the host: this class does the host's
 * part only. It starts the server stand-in, points the app at it (the easynews.server setting), starts the
 * manifest's launcher activity as a launcher would, follows it to the screen it opens and prints what that screen
 * shows. Not a test of the suite (its name doesn't end in Test).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /** Before the Application starts, which reads the setting. */
    @BeforeClass
    public static void startServer() throws Exception {
        StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        StandIn.stop();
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
        StandIn.idle(2000);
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
