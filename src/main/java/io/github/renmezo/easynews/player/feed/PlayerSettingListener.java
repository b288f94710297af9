/*
 * Carries events from the player settings dialog back to the fragment that opened it. Speed and
 * sleep-timer changes become session commands while the controller is connected, and the playback
 * mode is pushed from the saved preference into PlaybackManager. Visualization toggles attach or
 * release the fragment's visualizer, asking for the record-audio permission first when it is
 * missing.
 */
package io.github.renmezo.easynews.player.feed;

import io.github.renmezo.easynews.core.player.PlaybackManager;
import io.github.renmezo.easynews.preferences.PlayerChecks;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.dialog2.PlayerSettingsDialog;

class PlayerSettingListener implements PlayerSettingsDialog.PlayerEventListener {
    final BaseAudioFragment fragment;

    PlayerSettingListener(BaseAudioFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSpeedChanged() {
        if (fragment.mediaController.isConnected()) {
            // The command carries no value; nothing is sent while disconnected.
            fragment.mediaController.getMediaController().sendCommand("COMMAND_SET_SPEED", null, null);
        }
    }

    @Override
    public void onPlaybackModeChanged() {
        // The mode is read from the preferences, not passed by the dialog.
        PlaybackManager.setPlaybackMode(PlayerChecks.getModel(fragment.context));
    }

    @Override
    public void onSleepTimerToggled(boolean isStarted) {
        if (fragment.mediaController.isConnected()) {
            // start sleep timer
            if (isStarted) {
                fragment.mediaController.getMediaController().sendCommand("COMMAND_SET_SLEEP_TIMER", null, null);
            } else {
                fragment.mediaController.getMediaController().sendCommand("COMMAND_REMOVE_SLEEP_TIMER", null, null);
            }
        }
    }

    /**
     * Turn on visualizer when user has record audio permission.
     * Otherwise request record audio permission
     */
    @Override
    public void onVisualizationToggled(boolean isEnabled) {
        // Without the permission the preference is not saved; the dialog's action only asks for
        // the permission.
        if (fragment.hasRecordPermission()) {
            PlayerChecks.setVisualization(fragment.context, isEnabled);
            // Turn on visualizer
            if (isEnabled) {
                // only attach if we haven't attach and we've already playing audio
                if (PlaybackManager.getAudioSessionId() != -1 && !fragment.visualizerAttached) {
                    // Enabling before any session id exists only saves the preference, and
                    // onResume or the next playing state attaches the visualizer later.
                    fragment.visualizerAttached = true;
                    fragment.visualizer.setAudioSessionId(PlaybackManager.getAudioSessionId());
                }
            } else {
                // The flag is cleared along with the release so a later enable or resume can
                // attach again.
                fragment.visualizerAttached = false;
                fragment.visualizer.release();
            }
        } else {
            UiUtils.showPermissionDialog(fragment.context, () -> {
                fragment.requestRecordPermission();
            });
        }
    }
}
