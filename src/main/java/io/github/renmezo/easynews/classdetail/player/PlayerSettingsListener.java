package io.github.renmezo.easynews.classdetail.player;

import io.github.renmezo.easynews.core.media.AudioPlayerManager;
import io.github.renmezo.easynews.core.prefs.PlayerPreferences;
import io.github.renmezo.easynews.core.util.AppUtils;
import io.github.renmezo.easynews.screen.fragment.dialog.PlayerSettingsDialog;

class PlayerSettingsListener implements PlayerSettingsDialog.PlayerEventListener {

    final AudioPlayerFragment fragment;

    PlayerSettingsListener(AudioPlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSpeedChanged() {
        if (fragment.mediaController.isConnected()) {
            fragment.mediaController.getController().g("COMMAND_SET_SPEED", null, null);
        }
    }

    @Override
    public void onPlayerSettingChanged() {
        AudioPlayerManager.applyPlayerSetting(PlayerPreferences.getPlayerSetting(fragment.context));
    }

    @Override
    public void onSleepTimerToggled(boolean z) {
        if (fragment.mediaController.isConnected()) {
            if (z) {
                fragment.mediaController.getController().g("COMMAND_SET_SLEEP_TIMER", null, null);
            } else {
                fragment.mediaController.getController().g("COMMAND_REMOVE_SLEEP_TIMER", null, null);
            }
        }
    }

    @Override
    public void onVisualizerToggled(boolean z) {
        if (fragment.hasRecordPermission()) {
            PlayerPreferences.setVisualizerEnabled(fragment.context, z);
            if (z) {
                if (AudioPlayerManager.getAudioSessionId() != -1) {
                    if (!fragment.visualizerAttached) {
                        fragment.visualizerAttached = true;
                        fragment.visualizer.setAudioSessionId(AudioPlayerManager.getAudioSessionId());
                    }
                }
            } else {
                fragment.visualizerAttached = false;
                fragment.visualizer.c();
            }
        } else {
            AppUtils.showPermissionDialog(fragment.context, () -> fragment.requestRecordPermission());
        }
    }
}
