/*
 * Shows a dialog for the audio player's settings: an auto-play switch, three mutually exclusive
 * play-mode buttons and a playback-speed spinner. onCreateView looks up the views, then
 * onViewCreated reads the last saved values from the "Player_Settings" preferences, paints the
 * controls to match and attaches handlers. Each handler updates its field and passes the new value
 * to the PlayerSettingListener at once, if one is set. onStop writes all three fields back, so the
 * next opening starts from them.
 */
package io.github.renmezo.easynews.ui.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.utils.NHKUtils;

public class PlayerSettingDialog extends DialogFragment implements
        AdapterView.OnItemSelectedListener {
    Switch autoPlaySwitch;
    ImageButton repeatOneButton, repeatButton, shuffleButton;
    /**
     * Current auto-play flag, loaded from the "isCheck" preference in onViewCreated and saved
     * under the same key in onStop.
     */
    boolean autoPlay;
    /**
     * setting holds the play mode as "repeat_one", "repeat", "shuffle" or the literal string
     * "null" for no mode; spinnerItem holds the chosen speed entry's text, defaulting to "Normal".
     */
    String setting, spinnerItem;
    SharedPreferences sharedPreferences;
    /**
     * Receives every change as it happens; it is assigned only in newInstance, so it is null in
     * a dialog re-created by the system, which then only saves the values in onStop.
     */
    PlayerSettingListener listener;
    Spinner speedSpinner;
    Context context;

    public PlayerSettingDialog() {
        // Required empty public constructor
    }

    private void bindView(View v) {
        autoPlaySwitch = (Switch) v.findViewById(R.id.autoplay_switcher);
        repeatOneButton = (ImageButton) v.findViewById(R.id.repeat_one_btn);
        repeatButton = (ImageButton) v.findViewById(R.id.repeat_btn);
        shuffleButton = (ImageButton) v.findViewById(R.id.shuffle_btn);
        speedSpinner = (Spinner) v.findViewById(R.id.setting_spinner);
    }

    /**
     * Use this rather than the constructor so the callback target is attached before the dialog is
     * shown.
     */
    public static PlayerSettingDialog newInstance(PlayerSettingListener listener) {
        PlayerSettingDialog fragment = new PlayerSettingDialog();
        fragment.listener = listener;
        return fragment;
    }

    /**
     * Persists all three values through one editor; apply writes asynchronously, and the keys must
     * match the ones read in onViewCreated.
     */
    private void rewriteSettingSharedPref(boolean autoPlay, String setting, String spinnerItem) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isCheck", autoPlay);
        editor.putString("repeatModel", setting);
        editor.putString("speed", spinnerItem);
        editor.apply();
    }

    /**
     * The switch gets its stored value before the listener is attached, so restoring the state
     * does not call back into the listener.
     */
    private void setupAutoPlaySwitch() {
        if (autoPlay) {
            autoPlaySwitch.setChecked(true);
        } else {
            autoPlaySwitch.setChecked(false);
        }

        autoPlaySwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (isChecked) {
                            autoPlay = true;
                        } else {
                            autoPlay = false;
                        }
                        if (listener != null) listener.setAutoPlay(autoPlay);
                    }
                }
        );
    }

    private void setupPlayerModel() {
        // Resolved once and captured by the three click handlers below, which reuse it for
        // highlighting.
        final int light_primary_color = NHKUtils.getCurrentThemeColor(context, "lightprimarycolor");
        // Only the stored mode is highlighted; for "null" or any unknown value all three buttons
        // keep the layout's background.
        switch (setting) {
            case "repeat_one":
                repeatOneButton.setBackgroundColor(light_primary_color);
                break;
            case "repeat":
                repeatButton.setBackgroundColor(light_primary_color);
                break;
            case "shuffle":
                shuffleButton.setBackgroundColor(light_primary_color);
                break;
            default:
                break;
        }

        // Each button toggles. Tapping an unselected mode highlights it, clears the other two and
        // makes it current; tapping the current one clears it and sets the mode to "null". For
        // example, with setting "repeat", tapping shuffle leaves only shuffle lit and reports
        // "shuffle", and tapping shuffle again reports "null".
        repeatOneButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!setting.equals("repeat_one")) {
                            repeatOneButton.setBackgroundColor(light_primary_color);
                            repeatButton.setBackgroundColor(Color.TRANSPARENT);
                            shuffleButton.setBackgroundColor(Color.TRANSPARENT);
                            setting = "repeat_one";
                        } else {
                            repeatOneButton.setBackgroundColor(Color.TRANSPARENT);
                            setting = "null";
                        }
                        if (listener != null) listener.setPlayModel(setting);
                    }
                }
        );

        // Same toggle rule as the repeat-one button, applied to "repeat".
        repeatButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (!setting.equals("repeat")) {
                            repeatButton.setBackgroundColor(light_primary_color);
                            repeatOneButton.setBackgroundColor(Color.TRANSPARENT);
                            shuffleButton.setBackgroundColor(Color.TRANSPARENT);
                            setting = "repeat";
                        } else {
                            repeatButton.setBackgroundColor(Color.TRANSPARENT);
                            setting = "null";
                        }
                        if (listener != null) listener.setPlayModel(setting);
                    }
                }
        );

        // Same toggle rule again, applied to "shuffle".
        shuffleButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!setting.equals("shuffle")) {
                            shuffleButton.setBackgroundColor(light_primary_color);
                            repeatOneButton.setBackgroundColor(Color.TRANSPARENT);
                            repeatButton.setBackgroundColor(Color.TRANSPARENT);
                            setting = "shuffle";
                        } else {
                            shuffleButton.setBackgroundColor(Color.TRANSPARENT);
                            setting = "null";
                        }
                        if (listener != null) listener.setPlayModel(setting);
                    }
                }
        );
    }

    /**
     * Selects the stored speed by matching its text against the adapter's entries, so the saved
     * string must equal one of the speed_entries items.
     */
    private void setupSpeedSpinner(ArrayAdapter<CharSequence> adapter) {
        int speedPosition = adapter.getPosition(spinnerItem);
        speedSpinner.setSelection(speedPosition);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates and binds views here; onViewCreated later reads preferences and needs
        // these fields already set.
        View v = inflater.inflate(R.layout.player_setting_dialog, container);
        bindView(v);
        return v;
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Stores the entry's text rather than its index, because setupSpeedSpinner matches on that
        // text when the dialog is next opened.
        spinnerItem = parent.getItemAtPosition(pos).toString();
        if (listener != null) listener.setSpeed(spinnerItem);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        //so nothing here, to make it implement compile
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saving here keeps whatever was last chosen, including changes already reported to the
        // listener.
        rewriteSettingSharedPref(autoPlay, setting, spinnerItem);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters below: the fields must be loaded from preferences before the setup methods
        // read them to paint the controls.
        context = getContext();

        sharedPreferences = getActivity().
                getSharedPreferences("Player_Settings", Context.MODE_PRIVATE);
        autoPlay = sharedPreferences.getBoolean("isCheck", false);
        setting = sharedPreferences.getString("repeatModel", "null");
        spinnerItem = sharedPreferences.getString("speed", "Normal");

        ArrayAdapter<CharSequence> adapter =
                ArrayAdapter.createFromResource(context,
                        R.array.speed_entries,
                        android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        speedSpinner.setAdapter(adapter);
        // This fragment handles spinner selections itself through onItemSelected.
        speedSpinner.setOnItemSelectedListener(this);

        setupAutoPlaySwitch();
        setupPlayerModel();
        setupSpeedSpinner(adapter);

    }

    /**
     * Callback contract for the host; each method gets the new value right after the user changes
     * the matching control.
     */
    public interface PlayerSettingListener {
        void setSpeed(String speed);

        void setPlayModel(String setting);

        void setAutoPlay(boolean autoPlay);
    }

}
