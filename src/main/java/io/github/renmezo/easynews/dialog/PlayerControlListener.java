package io.github.renmezo.easynews.dialog;

import io.github.renmezo.easynews.core.common.UiUtils;
import io.github.renmezo.easynews.core.playback.PlaybackManager;
import io.github.renmezo.easynews.core.prefs.PlayerPreferences;
import io.github.renmezo.easynews.ui.fragment.player.PlayerSettingsDialog;

class PlayerControlListener implements PlayerSettingsDialog.PlayerEventListener {
    final AudioPlayerSheet player;

    PlayerControlListener(AudioPlayerSheet player) {
        this.player = player;

    }

    @Override
    public void onSetSpeed() {
        if (player.mediaPlayer.i()) {
            player.mediaPlayer.h().g("COMMAND_SET_SPEED", null, null);
        }
    }

    @Override
    public void onOpenSettings() {
        PlaybackManager.applySetting(PlayerPreferences.getPlaybackSetting(player.context));
    }

    @Override
    public void onSleepTimerToggled(boolean isEnabled) {
        if (player.mediaPlayer.i()) {
            if (isEnabled) {
                player.mediaPlayer.h().g("COMMAND_SET_SLEEP_TIMER", null, null);
            } else {
                player.mediaPlayer.h().g("COMMAND_REMOVE_SLEEP_TIMER", null, null);
            }
        }
    }

    @Override
    public void onAudioEffectToggled(boolean isEnabled) {
        if (player.hasRecordPermission()) {
            PlayerPreferences.setVisualizerEnabled(player.context, isEnabled);
            if (isEnabled) {
                if (PlaybackManager.getAudioSessionId() != -1 && !player.permissionRequested) {
                    player.permissionRequested = true;
                    player.visualizer.setAudioSessionId(PlaybackManager.getAudioSessionId());
                }
            } else {
                player.permissionRequested = false;
                player.visualizer.c();
            }
        } else {
            UiUtils.showPermissionRequest(player.context, () -> player.requestRecordPermission());
        }
    }
}
