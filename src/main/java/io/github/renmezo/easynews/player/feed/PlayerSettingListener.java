package io.github.renmezo.easynews.player.feed;

import io.github.renmezo.easynews.core.player.PlaybackManager;
import io.github.renmezo.easynews.core.prefs.PlayerChecks;
import io.github.renmezo.easynews.core.util.UiUtils;
import io.github.renmezo.easynews.views.fragments.player.PlayerSettingsDialog;

class PlayerSettingListener implements PlayerSettingsDialog.PlayerEventListener {
    final BaseAudioFragment fragment;

    PlayerSettingListener(BaseAudioFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSpeedSet() {
        if (fragment.mediaController.isConnected()) {
            fragment.mediaController.getController().sendCommand("COMMAND_SET_SPEED", null, null);
        }
    }

    @Override
    public void onEqualizerOpen() {
        PlaybackManager.openEqualizer(PlayerChecks.getEqualizerSessionId(fragment.context));
    }

    @Override
    public void onSleepTimerToggle(boolean isStarted) {
        if (fragment.mediaController.isConnected()) {
            // start sleep timer
            if (isStarted) {
                fragment.mediaController.getController().sendCommand("COMMAND_SET_SLEEP_TIMER", null, null);
            } else {
                fragment.mediaController.getController().sendCommand("COMMAND_REMOVE_SLEEP_TIMER", null, null);
            }
        }
    }

    /**
     * Turn on visualizer when user has record audio permission.
     * Otherwise request record audio permission
     */
    @Override
    public void onRecordToggle(boolean isEnabled) {
        if (fragment.hasRecordPermission()) {
            PlayerChecks.setAutoRecordEnabled(fragment.context, isEnabled);
            // Turn on visualizer
            if (isEnabled) {
                // only attach if we haven't attach and we've already playing audio
                if (PlaybackManager.getAudioSessionId() != -1 && !fragment.visualizerAttached) {
                    fragment.visualizerAttached = true;
                    fragment.visualizer.setAudioSessionId(PlaybackManager.getAudioSessionId());
                }
            } else {
                fragment.visualizerAttached = false;
                fragment.visualizer.c();
            }
        } else {
            UiUtils.withRecordPermission(fragment.context, () -> {
                fragment.requestRecordPermission();
            });
        }
    }
}
