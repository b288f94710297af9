/*
 * Settings panel for the player: playback mode, speed, skip length, visualization and a sleep
 * timer. Each control reads its current value from PlayerChecks when the view is created and
 * writes user changes back there. Most controls also notify PlayerEventListener so the player can
 * apply the change. onCreateView binds every view and restores the switch states, then
 * setUpControls restores the mode highlight and seek positions and installs the listeners. The
 * seek listeners act only on user drags, so the setProgress calls made during setup write nothing
 * back.
 */
package io.github.renmezo.easynews.dialog2;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.preferences.PlayerChecks;
import io.github.renmezo.easynews.api.message.UiUtils;

@SuppressWarnings("ConstantConditions")
public class PlayerSettingsDialog extends DialogFragment {

    private Context context;
    /**
     * Set only by newInstance and not kept in the arguments, so it is null after re-creation; the
     * control callbacks then only store their values.
     */
    private PlayerEventListener listener;

    private ImageButton repeatOneButton;
    private ImageButton repeatButton;
    private ImageButton shuffleButton;

    private TextView speedValue;
    private AppCompatSeekBar speedSeekBar;

    private TextView skipValue;
    private AppCompatSeekBar skipSeekBar;

    private SwitchCompat visualizationSwitch;

    private SwitchCompat sleepTimerSwitch;
    private TextView timerValue;
    private AppCompatSeekBar timerSeekBar;

    /**
     * Must run after onCreateView has bound every view field, because each step below dereferences
     * them.
     */
    private void setUpControls() {

        final int activeColor = UiUtils.getThemeColor(context, "lightprimarycolor");
        // Modes 1, 2 and 3 each highlight one button with the theme colour; any other stored value
        // leaves all three unhighlighted.
        switch (PlayerChecks.getModel(context)) {
            case 1:
                repeatOneButton.setBackgroundColor(activeColor);
                break;
            case 2:
                repeatButton.setBackgroundColor(activeColor);
                break;
            case 3:
                shuffleButton.setBackgroundColor(activeColor);
                break;
        }

        repeatOneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each mode button highlights itself and clears the other two, so exactly one
                // stays highlighted. It then stores its mode number and notifies the listener.
                repeatOneButton.setBackgroundColor(activeColor);
                repeatButton.setBackgroundColor(Color.TRANSPARENT);
                shuffleButton.setBackgroundColor(Color.TRANSPARENT);
                PlayerChecks.setModel(context, 1);
                if (listener != null) listener.onPlaybackModeChanged();

            }
        });

        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                repeatButton.setBackgroundColor(activeColor);
                repeatOneButton.setBackgroundColor(Color.TRANSPARENT);
                shuffleButton.setBackgroundColor(Color.TRANSPARENT);
                PlayerChecks.setModel(context, 2);
                if (listener != null) listener.onPlaybackModeChanged();
            }
        });

        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shuffleButton.setBackgroundColor(activeColor);
                repeatOneButton.setBackgroundColor(Color.TRANSPARENT);
                repeatButton.setBackgroundColor(Color.TRANSPARENT);

                PlayerChecks.setModel(context, 3);
                if (listener != null) listener.onPlaybackModeChanged();
            }
        });

        // seek bar progress maps linearly onto 0.5x and up in steps of 0.015
        float speed = PlayerChecks.getSpeed(context);
        speedValue.setText(speed + "x");
        // For example, a stored speed of 1.0 gives (1.0 − 0.5) / 0.015 ≈ 33.3, so progress 33.
        // Dragging back to 33 gives 0.5 + 33 × 0.015 = 0.995, so positions do not round-trip
        // exactly.
        speedSeekBar.setProgress(
                Math.round((speed - 0.5f) / 0.015f)
        );
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Progress 0 gives 0.5x and progress 100 gives 0.5 + 1.5 = 2.0x.
                    float speed = 0.5f + progress * 0.015f;
                    speedValue.setText(speed + "x");
                    PlayerChecks.setSpeed(context, speed);
                    if (listener != null) listener.onSpeedChanged();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        int skip = PlayerChecks.getSkip(context);
        skipValue.setText(skip + "ms");
        // Inverse of the drag formula below. For example, a stored 500 gives 499 / 99.99 ≈ 4.99,
        // so progress 5, and progress 5 maps back to 5 × 99.99 + 1 ≈ 501.
        skipSeekBar.setProgress(
                Math.round((skip - 1) / 99.99f)
        );
        skipSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Progress 0 gives 1 and progress 10 gives round(1000.9) = 1001.
                    int skip = Math.round(progress * 99.99f + 1.0f);
                    skipValue.setText(skip + "ms");
                    // The skip value is only stored; unlike speed and mode, no listener method is
                    // called for it.
                    PlayerChecks.setSkip(context, skip);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // This switch only notifies the listener and writes nothing to PlayerChecks here. Its
        // initial state was set before this listener was attached, so restoring it fired no
        // callback.
        visualizationSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (listener != null) listener.onVisualizationToggled(isChecked);
        });

        sleepTimerSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The stored flag is written before the listener is told, so the listener reads the
            // new value if it consults PlayerChecks.
            PlayerChecks.setSleepTimerEnabled(context, isChecked);
            if (listener != null) listener.onSleepTimerToggled(isChecked);
        });


        int timer = PlayerChecks.getSleepTimer(context);
        timerValue.setText(timer + "mm");
        timerSeekBar.setProgress(
                Math.round((timer - 1) / 0.59f)
        );
        timerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Progress 0 gives 1 minute and progress 100 gives 60. The new value is stored
                    // without notifying the listener; the switch turned off in
                    // onStartTrackingTouch is what reports the change.
                    int minutes = Math.round(progress * 0.59f + 1.0f);
                    timerValue.setText(minutes + "mm");
                    PlayerChecks.setSleepTimer(context, minutes);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // changing the timer switches it off until it is enabled again
                sleepTimerSwitch.setChecked(false);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


    }

    public static PlayerSettingsDialog newInstance(PlayerEventListener listener) {
        PlayerSettingsDialog dialog = new PlayerSettingsDialog();
        // The listener is assigned directly on the new instance rather than passed through
        // arguments.
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialogfragment_player_setting, container);

        repeatOneButton = root.findViewById(R.id.repeat_one_btn);
        repeatButton = root.findViewById(R.id.repeat_btn);
        shuffleButton = root.findViewById(R.id.shuffle_btn);

        speedValue = root.findViewById(R.id.speed_value);
        speedSeekBar = root.findViewById(R.id.speed_seek_bar);

        skipValue = root.findViewById(R.id.skip_value);
        skipSeekBar = root.findViewById(R.id.skip_seek_bar);

        visualizationSwitch = root.findViewById(R.id.visualization_switch);
        boolean visualization = PlayerChecks.isVisualization(context);
        // States are restored before setUpControls attaches the change listeners, so this
        // setChecked does not write to PlayerChecks or notify anyone.
        visualizationSwitch.setChecked(visualization);
        sleepTimerSwitch = root.findViewById(R.id.sleep_timer_switch);
        boolean sleepTimerEnabled = PlayerChecks.isSleepTimerEnabled(context);
        sleepTimerSwitch.setChecked(sleepTimerEnabled);

        timerValue = root.findViewById(R.id.timer_value);
        timerSeekBar = root.findViewById(R.id.timer_seek_bar);

        setUpControls();

        return root;
    }

    public interface PlayerEventListener {
        void onSpeedChanged();
        void onPlaybackModeChanged();
        void onSleepTimerToggled(boolean enabled);
        void onVisualizationToggled(boolean enabled);
    }

}
