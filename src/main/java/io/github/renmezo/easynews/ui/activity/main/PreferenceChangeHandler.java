/*
 * Reacts to MainActivity's settings changes. The theme, night-mode and full-screen keys set ELer's
 * isRecreating flag and recreate the activity. The shortcuts key rebuilds the launcher's dynamic
 * shortcuts from the selected names. Each key is compared with a string resource, and each
 * shortcut opens SplashActivity with the same menu index that NavigationRouter uses for that
 * screen.
 */
package io.github.renmezo.easynews.ui.activity.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.ui.activity.SplashActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class PreferenceChangeHandler {

    static void onPreferenceChanged(MainActivity activity, SharedPreferences sharedPreferences, String key) {

        if (key.equals(UiUtils.getString2(R.string.pref_key_theme))) {
            ELer.getInstance().isRecreating = true;
            activity.recreate();
        }

        if (key.equals(UiUtils.getString2(R.string.pref_key_shortcuts))) {
            // The selected names are read from the settings preferences, with an empty set when
            // none is stored. The names are then walked in the order of the resource array, not
            // the order of the selection.
            Set<String> selections = UiUtils.getPrefs(UiUtils.getString2(R.string.settings_shared_pref_name)).getStringSet(UiUtils.getString2(R.string.pref_key_shortcuts), new HashSet<>());
            String[] shortcutNames = activity.getResources().getStringArray(R.array.pref_shortcuts_values);
            // ShortcutManager exists only from API 25, so on older systems this key changes
            // nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                ShortcutManager shortcutManager = activity.getSystemService(ShortcutManager.class);
                // All current dynamic shortcuts are cleared first, so names that were deselected
                // disappear.
                shortcutManager.removeAllDynamicShortcuts();
                List<ShortcutInfo> infos = new ArrayList<>();
                for (String shortcutName: shortcutNames) {
                    if (selections.contains(shortcutName)) {
                        int drawableRes = 0;
                        // The starting value 9 is kept only by "Translation", which sets just its
                        // icon. That matches the translation index in NavigationRouter. A name not
                        // listed gets icon 0 and index 0.
                        int index = 9;
                        switch (shortcutName) {
                            case "Radio":
                                drawableRes = R.drawable.shortcuts_radio;
                                index = 1;
                                break;
                            case "Lessons":
                                drawableRes = R.drawable.shortcuts_lessons;
                                index = 2;
                                break;
                            case "Downloaded":
                                drawableRes = R.drawable.shortcuts_download;
                                index = 5;
                                break;
                            case "Player":
                                drawableRes = R.drawable.shortcuts_player;
                                index = 6;
                                break;
                            case "Translation":
                                drawableRes = R.drawable.shortcuts_translation;
                                break;
                            case "Furigana Phonetic":
                                drawableRes = R.drawable.shortcuts_furigana_phonetic;
                                index = 10;
                                break;
                            case "Text To Speech":
                                drawableRes = R.drawable.shortcuts_text_to_speech;
                                index = 11;
                                break;
                            case "Speech To Text":
                                drawableRes = R.drawable.shortcuts_speech_to_text;
                                index = 12;
                                break;
                            case "Image To Text":
                                drawableRes = R.drawable.shortcuts_image_to_text;
                                index = 13;
                                break;
                            case "Syllabaries":
                                drawableRes = R.drawable.shortcuts_syllabry;
                                index = 14;
                                break;
                            default:
                                drawableRes = 0;
                                index = 0;
                                break;
                        }

                        // SplashActivity receives the menu index as the "nav_menu" extra under the
                        // shortcut action. Radio is 1, Lessons 2 and Player 6, the same numbers as
                        // selectedIndex.
                        Intent intent = new Intent(activity, SplashActivity.class);
                        intent.setAction("ACTION_SHORTCUTS");
                        intent.putExtra("nav_menu", index);
                        // The shortcut name is used as its id and as both labels, so two entries
                        // with the same name would share one id.
                        final ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(activity, shortcutName)
                                .setShortLabel(shortcutName)
                                .setLongLabel(shortcutName)
                                .setIcon(Icon.createWithResource(activity, drawableRes))
                                .setIntent(intent)
                                .build();

                        // When the list is at the system cap, its last entry is dropped before the
                        // new one is put at the front. With a cap of 4 and 4 entries, the oldest
                        // is removed and the size stays 4. Later names in the array therefore win.
                        final int maxShortcutCountPerActivity = shortcutManager.getMaxShortcutCountPerActivity();
                        if (infos.size() >= maxShortcutCountPerActivity) {
                            if (infos.size() > 0)
                                infos.remove(infos.size() - 1);
                        }
                        infos.add(0, shortcutInfo);
                    }
                    // This call runs after every array entry, selected or not. Each call replaces
                    // the whole dynamic set, so the last call leaves the complete list.
                    shortcutManager.setDynamicShortcuts(infos);
                }
            }
        }

        // Night mode is handled like the theme: the flag is set before the activity is recreated.
        if (key.equals(UiUtils.getString2(R.string.pref_key_night_model))) {
            ELer.getInstance().isRecreating = true;
            activity.recreate();
        }

        // Full-screen mode also needs a recreate, with the same flag set first.
        if (key.equals(UiUtils.getString2(R.string.pref_key_full_screen))) {
            ELer.getInstance().isRecreating = true;
            activity.recreate();
        }
    }
}
