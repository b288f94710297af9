/*
 * Shows a preference screen stored in a named shared preferences file, where each ListPreference
 * shows its selected entry as its summary, both at creation and on changes seen while the fragment
 * is resumed. A custom adapter removes the start padding of category rows and hides the icon frame
 * of preferences that have no icon. The scroll position passed to newInstance is restored once the
 * view exists, and getFirstVisiblePosition reports the current position so a caller can pass it to
 * a new instance.
 */
package io.github.renmezo.easynews.ui.settings;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.R.id;
import io.github.renmezo.easynews.R.string;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Overwritten from the arguments in onViewCreated; a value of 0 means no scroll is needed.
     */
    int firstVisibleItem = 0;

    public static SettingsFragment newInstance(int firstVisibleItem) {
        SettingsFragment settingsFragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putInt("FIRST_VISIBLE_ITEM_POSITION", firstVisibleItem);
        settingsFragment.setArguments(args);
        return settingsFragment;
    }

    private void initThemePreference() {
        // Sets the first summaries for the listed keys, since onSharedPreferenceChanged only
        // handles later changes.
        int[] prefIds = {string.pref_key_theme};
        for (int prefId : prefIds) {
            Preference preference = findPreference(getString(prefId));
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                preference.setSummary(listPreference.getEntry());
            }
        }
    }

    /**
     * Removes the start padding of every view group inside the given view.
     * @param v The view to fix the padding in.
     */
    private void fixPaddingRecursively(View v) {
        // Stop when reached the leaf
        if (!(v instanceof ViewGroup)) return;
        // Otherwise recursively call this method for all the children
        ViewGroup vg = (ViewGroup) v;
        int childCount = vg.getChildCount();
        for (int i = 0 ; i < childCount ; i++){
            fixPaddingRecursively(vg.getChildAt(i));
            // Padding is reset inside the child loop, so a group with no children keeps its start
            // padding, and the other sides are always kept. From API 17, relative padding is used
            // so the start side follows the layout direction.
            if (Build.VERSION.SDK_INT >= 17){
                vg.setPaddingRelative(0, vg.getPaddingTop(), vg.getPaddingEnd(), vg.getPaddingBottom());
            }else{
                vg.setPadding(0, vg.getPaddingTop(), vg.getPaddingRight(), vg.getPaddingBottom());
            }
        }
    }

    @Override
    public void onPause() {
        // The change listener is active only between onResume and onPause.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //scroll to the last position
        firstVisibleItem = getArguments().getInt("FIRST_VISIBLE_ITEM_POSITION");
        if (firstVisibleItem != 0) {
            getListView().getLayoutManager().scrollToPosition(firstVisibleItem);
        }
    }

    @Override
    protected RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen){
        return new PreferenceGroupAdapter(preferenceScreen) {
            @Override
            @SuppressLint("RestrictedApi")
            public void onBindViewHolder(PreferenceViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
                Preference preference = getItem(position);
                // Category rows lose their start padding. Other rows have their icon frame hidden
                // when there is no icon and shown otherwise; both states are set because row views
                // are recycled across preferences.
                if (preference instanceof PreferenceCategory){
                    View child = holder.itemView;
                    fixPaddingRecursively(child);
                }else{
                    View icon = holder.itemView.findViewById(id.icon_frame);
                    if (icon != null) icon.setVisibility(preference.getIcon() == null ? View.GONE : View.VISIBLE);
                }
            }
        };
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // set shared preference file name
        getPreferenceManager().setSharedPreferencesName(getString(R.string.settings_shared_pref_name));
        addPreferencesFromResource(R.xml.preferences);
        initThemePreference();
    }

    public int getFirstVisiblePosition() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) getListView().getLayoutManager();
        // Returns RecyclerView.NO_POSITION (-1) when no item is visible. The cast relies on the
        // list using a LinearLayoutManager.
        return layoutManager.findFirstVisibleItemPosition();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys not shown on this screen give null and fail the instanceof check, so they are
        // ignored.
        Preference preference = findPreference(key);

        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            preference.setSummary(listPreference.getEntry());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the host activity's title each time the fragment is created.
        getActivity().setTitle(getString(R.string.settings));
    }
}
