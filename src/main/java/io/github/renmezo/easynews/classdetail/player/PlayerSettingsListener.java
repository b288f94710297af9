/*
 * Applies changes made in the player settings dialog, forwarding them to the fragment's media
 * session, to PlaybackManager or to the fragment's visualizer through package-visible fields.
 * Speed and sleep-timer changes are sent as session commands without arguments, and only while
 * connected.
 */
package io.github.renmezo.easynews.classdetail.player;

import io.github.renmezo.easynews.core.player.PlaybackManager;
import io.github.renmezo.easynews.preferences.PlayerChecks;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.dialog2.PlayerSettingsDialog;

class PlayerSettingsListener implements PlayerSettingsDialog.PlayerEventListener {

    final AudioPlayerFragment fragment;

    PlayerSettingsListener(AudioPlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSpeedChanged() {
        if (fragment.mediaController.isConnected()) {
            fragment.mediaController.getMediaController().sendCommand("COMMAND_SET_SPEED", null, null);
        }
    }

    @Override
    public void onPlaybackModeChanged() {
        // The playback mode is read back from PlayerChecks and pushed to PlaybackManager.
        PlaybackManager.setPlaybackMode(PlayerChecks.getModel(fragment.context));
    }

    @Override
    public void onSleepTimerToggled(boolean enabled) {
        if (fragment.mediaController.isConnected()) {
            if (enabled) {
                fragment.mediaController.getMediaController().sendCommand("COMMAND_SET_SLEEP_TIMER", null, null);
            } else {
                fragment.mediaController.getMediaController().sendCommand("COMMAND_REMOVE_SLEEP_TIMER", null, null);
            }
        }
    }

    @Override
    public void onVisualizationToggled(boolean enabled) {
        // Without recording permission, the preference is left unchanged and the dialog only leads
        // to the permission request.
        if (fragment.hasRecordPermission()) {
            PlayerChecks.setVisualization(fragment.context, enabled);
            if (enabled) {
                // Attaching follows the fragment's own rules: a valid session id and no existing
                // attachment.
                if (PlaybackManager.getAudioSessionId() != -1) {
                    if (!fragment.visualizerAttached) {
                        fragment.visualizerAttached = true;
                        fragment.visualizer.setAudioSessionId(PlaybackManager.getAudioSessionId());
                    }
                }
            } else {
                fragment.visualizerAttached = false;
                fragment.visualizer.release();
            }
        } else {
            UiUtils.showPermissionDialog(fragment.context, () -> fragment.requestRecordPermission());
        }
    }
}
