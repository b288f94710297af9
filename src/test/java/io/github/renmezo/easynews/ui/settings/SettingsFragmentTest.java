package io.github.renmezo.easynews.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private static SharedPreferences settings() {
        return UiUtils.getPrefs(UiUtils.getString2(R.string.settings_shared_pref_name));
    }

    private static String key(int id) {
        return UiUtils.getString2(id);
    }

    private static SettingsFragment show(MainActivity main, int firstVisibleItem) {
        SettingsFragment settings = SettingsFragment.newInstance(firstVisibleItem);
        main.getSupportFragmentManager().beginTransaction().replace(R.id.content, settings).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    /** Taps the row of a preference; a list preference's dialog is returned (null for the others). */
    private static AlertDialog tap(SettingsFragment settings, int keyId) {
        RecyclerView list = settings.getListView();
        int pos = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key(keyId));
        list.scrollToPosition(pos);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(pos).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) settings.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        return dialog == null ? null : (AlertDialog) dialog.getDialog();
    }

    private static void choose(AlertDialog dialog, int... items) {
        ListView choices = dialog.getListView();
        for (int item : items) {
            shadowOf(choices).performItemClick(item);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachPreferenceIsSavedFromTheSettingsPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsFragment settings = show(main, 0);

        choose(tap(settings, R.string.pref_key_theme), 0);
        tap(settings, R.string.pref_key_night_model);
        tap(settings, R.string.pref_key_full_screen);
        AlertDialog shortcuts = tap(settings, R.string.pref_key_shortcuts);
        choose(shortcuts, 0, 9);
        shortcuts.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Red", settings().getString(key(R.string.pref_key_theme), ""));
        assertTrue(settings().getBoolean(key(R.string.pref_key_night_model), false));
        assertTrue(settings().getBoolean(key(R.string.pref_key_full_screen), false));
        assertEquals(new HashSet<>(Arrays.asList("Radio", "Syllabaries")),
                settings().getStringSet(key(R.string.pref_key_shortcuts), null));
    }

    @Test
    @Config(qualifiers = "w360dp-h260dp")
    public void theThemeSummaryFollowsTheChoiceAndARebuiltPageKeepsItsPlace() {
        settings().edit().putString(key(R.string.pref_key_theme), "Matcha").apply();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        SettingsFragment settings = show(controller.get(), 0);
        assertEquals("Matcha", settings.findPreference(key(R.string.pref_key_theme)).getSummary());
        choose(tap(settings, R.string.pref_key_theme), 21);
        assertEquals("Lavender", settings.findPreference(key(R.string.pref_key_theme)).getSummary());

        // the page is rebuilt (as after a theme change) at the row that was on top
        settings.getListView().scrollToPosition(5);
        shadowOf(Looper.getMainLooper()).idle();
        int top = settings.getFirstVisiblePosition();
        assertTrue(top > 0);
        controller.recreate();
        SettingsFragment rebuilt = show(controller.get(), top);
        assertEquals(top, rebuilt.getFirstVisiblePosition());
    }
}
