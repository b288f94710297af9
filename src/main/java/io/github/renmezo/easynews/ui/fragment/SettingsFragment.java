/*
 * Builds the app's preference screen from R.xml.preferences, stored in the shared preferences
 * named by settings_shared_pref_name, and keeps each list preference's summary equal to its
 * selected entry. Summaries are filled once when the screen is built. A change listener then
 * refreshes them, and it is registered only while the fragment is resumed.
 */
package io.github.renmezo.easynews.ui.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import io.github.renmezo.easynews.R;

public class SettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener{
    private static final String TAG = "SettingsFragment";

    /**
     * Walks a fixed set of keys and skips any key that is not found or is not a ListPreference, so
     * a new list preference needs its key added to the array.
     */
    private void setSummaries() {
        SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();

        // keys of the list preferences whose summary shows the selected entry
        int[] keys = {R.string.pref_key_theme, R.string.pref_key_load_news_images, R.string.pref_key_hide_hiragana,
                R.string.pref_key_fontsize, R.string.pref_key_colorize_nouns, R.string.pref_key_player_speed,
                R.string.pref_key_translation};
        for (int key : keys) {
            Preference preference = findPreference(getString(key));
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                CharSequence summary = listPreference.getEntry();
                preference.setSummary(summary);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setTitle(getString(R.string.settings));
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must run before addPreferencesFromResource so the preferences read and write the named
        // file rather than the default one.
        getPreferenceManager().setSharedPreferencesName(getString(R.string.settings_shared_pref_name));
        addPreferencesFromResource(R.xml.preferences);
        setSummaries();
    }

    @Override
    public void onPause() {
        // Paired with the registration in onResume, so summaries are refreshed only while the
        // screen is visible.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        // Changed keys that are not ListPreferences, or that are not on this screen, are ignored.
        Preference preference= findPreference(s);

        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            CharSequence summary = listPreference.getEntry();
            preference.setSummary(summary);
        }

    }
}
