/*
 * Robolectric tests of how MainActivity applies its settings from the shared preferences file
 * named by settings_shared_pref_name. The chosen theme sets colorPrimary, night mode replaces it
 * with DarkTheme's color, and full screen sets FLAG_FULLSCREEN on the window. The rating dialog
 * must appear on the eighth call to UiUtils.showRatingDialogIfDue. Preferences are written before
 * the activity is built so they are in place when it is created.
 */
package io.github.renmezo.easynews.ui.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Looper;
import android.view.WindowManager;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.api.message.UiUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Resolves colorPrimary from the activity's current theme, with 0 when the attribute is unset.
     * The TypedArray is recycled because obtainStyledAttributes hands out pooled arrays.
     */
    private static int primaryColor(MainActivity activity) {
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{R.attr.colorPrimary});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    private static SharedPreferences settings() {
        return UiUtils.getPrefs(UiUtils.getString2(R.string.settings_shared_pref_name));
    }

    @Test
    public void takesTheChosenThemeAndHoldsItsViews() {
        settings().edit().putString(UiUtils.getString2(R.string.pref_key_theme), "Red").apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Compared with the literal red value, so this fails if the Red style's primary color
        // changes.
        assertEquals(Color.parseColor("#F44336"), primaryColor(activity));
        assertNotNull(activity.findViewById(R.id.drawer_layout));
        assertNotNull(activity.findViewById(R.id.spin_kit));
        assertNotNull(activity.getPlaylistFab());
        assertNotNull(activity.getBackButton());
    }

    @Test
    public void nightModeOverridesTheThemeAndFullScreenHidesTheStatusBar() {
        settings().edit().putString(UiUtils.getString2(R.string.pref_key_theme), "Red")
                .putBoolean(UiUtils.getString2(R.string.pref_key_night_model), true)
                .putBoolean(UiUtils.getString2(R.string.pref_key_full_screen), true).apply();
        MainActivity dark = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue((dark.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Built but not set up, so none of the stored settings are applied. Setting DarkTheme on
        // it gives the color that night mode must produce.
        MainActivity reference = Robolectric.buildActivity(MainActivity.class).get();
        reference.setTheme(R.style.DarkTheme);
        assertEquals(primaryColor(reference), primaryColor(dark));
    }

    @Test
    public void asksForARatingOnTheEighthOpenUntilRated() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Seven due checks must not show the dialog; the eighth call below must add the fragment
        // tagged rating_dialog.
        for (int i = 0; i < 7; i++) UiUtils.showRatingDialogIfDue(activity);
        // Idling before the null check means a show posted by any of the seven calls would already
        // have been committed, so the check proves nothing was shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("rating_dialog"));
        UiUtils.showRatingDialogIfDue(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("rating_dialog"));
    }
}
