/*
 * Handles the result of an unsubscribe request from PodcastPlayerFragment: failures show the
 * message as a toast, while success refreshes the parent PodcastFragment's favorites and dashboard
 * when a parent exists, then updates the player's favorite state.
 */
package io.github.renmezo.easynews.podcast.ui;

import android.widget.Toast;

import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.podcast.PodcastApi;

class ReloadCallback implements PodcastApi.UnsubscribeResultListener {
    final PodcastPlayerFragment fragment;

    ReloadCallback(PodcastPlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void err(String message) {
        UiUtils.showToast(message, Toast.LENGTH_SHORT);
    }

    @Override
    public void suc(String msg) {
        // Without a parent fragment only the player's own favorite state is refreshed.
        if (fragment.getParentFragment() != null) {
            ((PodcastFragment) fragment.getParentFragment()).refreshFavorites();
            ((PodcastFragment) fragment.getParentFragment()).refreshDashboard();
        }

        fragment.updateFavoriteState();

    }
}
