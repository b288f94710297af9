/*
 * Robolectric tests of MainActivity as it is reached from the launcher, with package helpers that
 * DrawerEntriesTest also calls. launch builds SplashActivity with the given intent, requires it to
 * finish, and builds MainActivity from the intent it started. pick opens the drawer, fires a menu
 * item by position, and draws frames until the drawer has closed and pendingAction is null.
 * assertPage checks the fragment in R.id.content and the toolbar title. The server from StandIn is
 * kept for the whole class, and navHistory is cleared before each test because it is static.
 */
package io.github.renmezo.easynews.ui.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.StandIn;
import io.github.renmezo.easynews.about.AboutAppFragment;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.channel.Net;
import io.github.renmezo.easynews.channel.ui.ChannelsFragment;
import io.github.renmezo.easynews.lessonsheet.LessonsFragment;
import io.github.renmezo.easynews.server.EasyNewsServer;
import io.github.renmezo.easynews.translation.TranslationFragment;
import io.github.renmezo.easynews.ui.activity.SplashActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

/** The program as it starts from the launcher: the main screen, its drawer, back through the history, shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /**
     * Read by the header test to compare the unread badge with the server's notification count.
     */
    static EasyNewsServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        StandIn.stop();
    }

    @Before
    public void freshHistory() {
        MainActivity.navHistory.clear();
    }

    /** What a launcher does: SplashActivity with the intent, then the screen it starts (get() follows its rebuilds). */
    static ActivityController<MainActivity> launch(Intent intent) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // The splash screen only passes the launch on: it must finish itself and start the
        // activity whose intent carries any shortcut data on to MainActivity.
        assertTrue(splash.isFinishing());
        Intent start = shadowOf(splash).getNextStartedActivity();
        // setup drives the activity through create, start, postCreate, resume and visible before
        // any test step runs.
        return Robolectric.buildActivity(MainActivity.class, start).setup();
    }

    static ActivityController<MainActivity> launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Opens the drawer, taps entry i and lets the drawer close (frames drawn) so the page change commits. */
    static void pick(ActivityController<MainActivity> screen, int i) throws InterruptedException {
        MainActivity main = screen.get();
        // Opened without animation, so the drawer is open at once and the tap is handled as coming
        // from the open drawer.
        main.drawerLayout.openDrawer(GravityCompat.START, false);
        // Fires the item by the id found at position i, so i is a menu position and not an id.
        main.navigationView.getMenu().performIdentifierAction(main.navigationView.getMenu().getItem(i).getItemId(), 0);
        // One full-screen bitmap canvas is reused for every frame drawn while waiting.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        StandIn.await(() -> {
            // Drawing the decor view on each poll gives the drawer frames in which to close. The
            // page change waits in pendingAction until the drawer has closed, and the condition
            // requires both.
            screen.get().getWindow().getDecorView().draw(canvas);
            return !screen.get().drawerLayout.isDrawerOpen(GravityCompat.START) && screen.get().pendingAction == null;
        });
        // Runs the work the commit posted, so the new fragment is attached before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment page(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    static void assertPage(MainActivity main, Class<?> page, int title) {
        // The fragment must be of the right class and also visible, because a hidden fragment can
        // still be the one found in R.id.content.
        assertTrue(page + " shown, not " + page(main), page.isInstance(page(main)) && page(main).isVisible());
        assertEquals(main.getString(title), main.toolbar.getTitle().toString());
    }

    @Test
    public void startsOnChannelsWithTheLoggedInUserInTheHeader() throws Exception {
        // Logs in on a first launch; the second launch below must pick up the stored login.
        Net.login(launch().get(), "hana@example.com", "sakura123");

        // started again, logged in
        MainActivity main = launch().get();
        assertPage(main, ChannelsFragment.class, R.string.channels);
        // Item 0 is the channels entry, which is the start page.
        assertTrue(main.navigationView.getMenu().getItem(0).isChecked());
        View header = main.navigationView.getHeaderView(0);
        assertEquals("Hana", ((TextView) header.findViewById(R.id.user_name)).getText().toString());
        assertEquals("120", ((TextView) header.findViewById(R.id.elercoins)).getText().toString());
        TextView unread = main.navigationView.getMenu().findItem(R.id.nav_notification).getActionView()
                .findViewById(R.id.messages_count);
        StandIn.await(() -> unread.getVisibility() == View.VISIBLE);
        // The badge must show the server's whole notification count, so every one of them counts
        // as unread.
        assertEquals("" + server.db.notifications.size(), unread.getText().toString());
        // the server's version is this one: no "new version" entry
        assertFalse(main.navigationView.getMenu().getItem(18).isVisible());
    }

    @Test
    public void backReturnsThroughTheHistoryWhichSkipsTheActions() throws Exception {
        ActivityController<MainActivity> screen = launch();
        MainActivity main = screen.get();
        pick(screen, 9);
        assertPage(main, TranslationFragment.class, R.string.translation);
        // Entry 19 is an action: it starts a chooser but adds nothing to the history, which is why
        // back later skips it.
        pick(screen, 19);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
        pick(screen, 17);
        assertPage(main, AboutAppFragment.class, R.string.about_app);
        // Each back press pops one page from the history: About, then Translation, then Channels.
        // With only the start page left, back finishes the activity.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertPage(main, TranslationFragment.class, R.string.translation);
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertPage(main, ChannelsFragment.class, R.string.channels);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aChosenLauncherShortcutOpensItsEntry() {
        MainActivity main = launch().get();
        // The test relies on saving this set to publish a dynamic shortcut at once, because the
        // next line takes the first one right after apply.
        UiUtils.getPrefs(UiUtils.getString2(R.string.settings_shared_pref_name)).edit()
                .putStringSet(UiUtils.getString2(R.string.pref_key_shortcuts), Collections.singleton("Lessons")).apply();
        ShortcutInfo shortcut = main.getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0);
        // The shortcut's intent goes through the splash screen, as a launcher tap would.
        MainActivity opened = launch(shortcut.getIntent()).get();
        assertPage(opened, LessonsFragment.class, R.string.lessons);
        // The lessons page also needs the lessons button shown.
        assertEquals(View.VISIBLE, opened.getLessonsFab().getVisibility());
    }
}
