package io.github.renmezo.easynews.ui.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.ui.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** The program as it starts: the launcher, the main screen's drawer and its entries. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Test
    public void aChosenLauncherShortcutOpensItsEntry() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        UiUtils.getPrefs(UiUtils.getString2(R.string.settings_shared_pref_name)).edit()
                .putStringSet(UiUtils.getString2(R.string.pref_key_shortcuts), Collections.singleton("Lessons")).apply();
        ShortcutInfo shortcut = main.getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, shortcut.getIntent()).setup().get();
        assertTrue(splash.isFinishing());
        Intent start = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        assertEquals("ACTION_SHORTCUTS", start.getAction());
        assertEquals(2, start.getIntExtra("nav_menu", -1));
    }
}
