/*
 * Robolectric tests of SettingsFragment, driven as a user would drive it. open fires the drawer's
 * settings item. tap scrolls the preference list to a key's row, clicks it, and returns the
 * AlertDialog if a preference dialog opened. choose clicks items in that dialog's list. page idles
 * and looks the fragment up again in R.id.content on every call, because changing theme, night
 * mode or full screen rebuilds the main screen and an older fragment reference no longer points at
 * what is shown. Results are read back from the settings shared preferences.
 */
package io.github.renmezo.easynews.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.StandIn;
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

    /** Opens the settings page from the main screen's drawer. */
    private static SettingsFragment open(ActivityController<MainActivity> controller) {
        ((NavigationView) controller.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        return page(controller);
    }

    /** Shows the settings page in the main screen's content. */
    private static SettingsFragment show(ActivityController<MainActivity> controller, int firstVisibleItem) {
        StandIn.show(controller.get(), SettingsFragment.newInstance(firstVisibleItem));
        return page(controller);
    }

    /** The settings page on screen (the main screen is rebuilt when the theme, night mode or full screen change). */
    private static SettingsFragment page(ActivityController<MainActivity> controller) {
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** Taps the row of a preference; a list preference's dialog is returned (null for the others). */
    private static AlertDialog tap(ActivityController<MainActivity> controller, int keyId) {
        RecyclerView list = page(controller).getListView();
        // Finds the row by preference key rather than by position, so the tests hold if the
        // screen's rows are reordered.
        int pos = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key(keyId));
        // Scrolls first because RecyclerView only keeps view holders for rows on screen;
        // findViewHolderForAdapterPosition would return null for a row further down.
        list.scrollToPosition(pos);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(pos).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The preference fragment shows its dialogs under this fixed tag. A row that opens no
        // dialog leaves the lookup null, and tap returns null.
        DialogFragment dialog = (DialogFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        return dialog == null ? null : (AlertDialog) dialog.getDialog();
    }

    private static void choose(AlertDialog dialog, int... items) {
        ListView choices = dialog.getListView();
        for (int item : items) {
            // Clicks by list position. In a multi-choice list each click toggles that item, so
            // passing the same index twice would leave it unticked.
            shadowOf(choices).performItemClick(item);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachPreferenceIsSavedFromTheSettingsPage() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        open(controller);

        // Item 0 of the theme list must save Red, as the assertion below shows.
        choose(tap(controller, R.string.pref_key_theme), 0);
        // Each tap turns its setting on from off, and each change rebuilds the screen. tap copes
        // with that by fetching the page again.
        tap(controller, R.string.pref_key_night_model);
        tap(controller, R.string.pref_key_full_screen);
        AlertDialog shortcuts = tap(controller, R.string.pref_key_shortcuts);
        // Ticks items 0 and 9; a multi-select choice is saved only when the positive button is
        // clicked next.
        choose(shortcuts, 0, 9);
        shortcuts.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Red", settings().getString(key(R.string.pref_key_theme), ""));
        assertTrue(settings().getBoolean(key(R.string.pref_key_night_model), false));
        assertTrue(settings().getBoolean(key(R.string.pref_key_full_screen), false));
        assertEquals(new HashSet<>(Arrays.asList("Radio", "Syllabaries")),
                settings().getStringSet(key(R.string.pref_key_shortcuts), null));
        // the rebuilt main screen still shows the settings
        assertTrue(page(controller) != null);
    }

    /**
     * The 260dp height fits only a few rows, so the list can scroll and its top row can move past
     * 0.
     */
    @Test
    @Config(qualifiers = "w360dp-h260dp")
    public void theThemeSummaryFollowsTheChoiceAndANewPageOpensAtTheRowGiven() {
        settings().edit().putString(key(R.string.pref_key_theme), "Matcha").apply();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        open(controller);
        assertEquals("Matcha", page(controller).findPreference(key(R.string.pref_key_theme)).getSummary());
        // Item 21 of the theme list is Lavender, and the summary must follow the new choice.
        choose(tap(controller, R.string.pref_key_theme), 21);
        assertEquals("Lavender", page(controller).findPreference(key(R.string.pref_key_theme)).getSummary());

        // the row on top is handed to the next page (as the main screen does when it rebuilds the settings)
        page(controller).getListView().scrollToPosition(5);
        // Only requires a top row above 0, whatever exact position the short screen lands on. The
        // new page made with newInstance must open at that same row.
        int top = page(controller).getFirstVisiblePosition();
        assertTrue(top > 0);
        assertEquals(top, show(controller, top).getFirstVisiblePosition());
    }
}
