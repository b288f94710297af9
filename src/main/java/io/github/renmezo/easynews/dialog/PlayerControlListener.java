/*
 * Forwards changes made in the player settings dialog to the audio player sheet. Speed and
 * sleep-timer changes become named custom commands on the player's media controller. Playback mode
 * is read back from preferences and passed to PlaybackManager. Turning visualization on or off
 * stores the choice and attaches or releases the sheet's visualizer, but only once record
 * permission is held; otherwise a permission dialog is shown.
 */
package io.github.renmezo.easynews.dialog;

import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.core.player.PlaybackManager;
import io.github.renmezo.easynews.preferences.PlayerChecks;
import io.github.renmezo.easynews.dialog2.PlayerSettingsDialog;

class PlayerControlListener implements PlayerSettingsDialog.PlayerEventListener {
    final AudioPlayerSheet player;

    PlayerControlListener(AudioPlayerSheet player) {
        this.player = player;

    }

    @Override
    public void onSpeedChanged() {
        // If the media connection is down, the command is simply not sent and nothing is queued,
        // so a speed change made while disconnected never reaches playback.
        if (player.mediaPlayer.isConnected()) {
            player.mediaPlayer.getMediaController().sendCommand("COMMAND_SET_SPEED", null, null);
        }
    }

    @Override
    public void onPlaybackModeChanged() {
        PlaybackManager.setPlaybackMode(PlayerChecks.getModel(player.context));
    }

    @Override
    public void onSleepTimerToggled(boolean isEnabled) {
        // The same connection rule applies here. The flag picks between the two command names, and
        // the command carries no extras.
        if (player.mediaPlayer.isConnected()) {
            if (isEnabled) {
                player.mediaPlayer.getMediaController().sendCommand("COMMAND_SET_SLEEP_TIMER", null, null);
            } else {
                player.mediaPlayer.getMediaController().sendCommand("COMMAND_REMOVE_SLEEP_TIMER", null, null);
            }
        }
    }

    @Override
    public void onVisualizationToggled(boolean isEnabled) {
        if (player.hasRecordPermission()) {
            PlayerChecks.setVisualization(player.context, isEnabled);
            if (isEnabled) {
                // The visualizer is attached only when PlaybackManager reports a session id other
                // than -1 and permissionRequested is still false. The flag is then set, so a
                // second enable does not attach again.
                if (PlaybackManager.getAudioSessionId() != -1 && !player.permissionRequested) {
                    player.permissionRequested = true;
                    player.visualizer.setAudioSessionId(PlaybackManager.getAudioSessionId());
                }
            } else {
                // Disabling clears permissionRequested, so the next enable attaches the visualizer
                // to the current session again.
                player.permissionRequested = false;
                player.visualizer.release();
            }
        } else {
            // Without permission the stored preference is left as it was. The dialog's action asks
            // the sheet to request permission, and the user has to toggle again afterwards.
            UiUtils.showPermissionDialog(player.context, () -> player.requestRecordPermission());
        }
    }
}
